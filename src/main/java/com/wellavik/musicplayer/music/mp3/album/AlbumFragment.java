/*
 * Shows the device's albums in a grid and lets the user sort them and select, play, queue or
 * delete them. AlbumLoadTask queries the MediaStore album table off the main thread and publishes
 * a fresh copy of its growing list after each kept album. onProgressUpdate then appends one album
 * at a time to albumList, which the adapter displays, and creating a new task clears albumList and
 * turns older tasks' updates into no-ops. The sort popup stores the chosen column in Preferences,
 * which the next query reads. Edit-mode actions arrive as broadcasts to a receiver that is
 * registered from onStart to onStop, and a delete is retried from onActivityResult with the songs
 * kept in pendingDelete.
 */
package com.wellavik.musicplayer.music.mp3.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.Views.FastScroller;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.listeners.RefreshListener;
import com.wellavik.musicplayer.music.mp3.listeners.SongDeleteListener;
import com.wellavik.musicplayer.music.mp3.models.Album;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainActivity;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainPagerAdapter;
import com.wellavik.musicplayer.music.mp3.util.Logger;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.ss.slc.RoundedCornerBlackLinearLayout;
import com.wellavik.musicplayer.ss.slc.RoundedCornerLinearLayout;

import java.util.ArrayList;

public class AlbumFragment extends Fragment implements SongDeleteListener, MainPagerAdapter.TabPage {

    /**
     * Created in onCreateView with this fragment, so every method that touches it assumes the view
     * has been created.
     */
    private AlbumGridAdapter adapter;
    private Context context;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private io.reactivex.disposables.CompositeDisposable subscriptions;
    /**
     * The list the grid shows; it is filled one album per progress update and shrunk by
     * removeIfEmpty.
     */
    private ArrayList<Album> albumList;
    RoundedCornerBlackLinearLayout roundedCornerBlack;
    /**
     * When non-null, reloadAlbums and onCreateView hand it straight to the adapter instead of
     * starting a query.
     */
    ArrayList<Album> albums;
    RoundedCornerLinearLayout roundedCorner;
    // the songs of the last delete request, deleted again once storage access is granted
    private ArrayList<Song> pendingDelete = new ArrayList<>();
    private ImageView gotoTopButton;
    /**
     * The application object, taken from the context in onCreateView; its content resolver keeps
     * the granted URI permission.
     */
    private Common app;
    /**
     * Set only when the host is MainActivity, and cleared again in onDetach.
     */
    private RefreshListener playerCallback;
    /**
     * The popup last opened by showSortMenu; the sort listener re-highlights it after a choice.
     */
    private PopupMenu sortMenu;
    // the latest load; an older one that still runs adds nothing to albumList
    private AlbumLoadTask loadTask;
    private View roundBackground;
    /**
     * A new instance is made on each onStart, so onStop always unregisters the one registered
     * last.
     */
    BroadcastReceiver editModeReceiver;
    private View rootView;


    /**
     * Each option stores a column name used by queryAlbums, for example "minyear", then reloads
     * and recolors the popup; any exception is only printed.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            try {
                switch (item.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().put(Preferences.PrefKey.ALBUM_SORT_ORDER, "album");
                        reloadAlbums();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.artist:
                        Preferences.getInstance().put(Preferences.PrefKey.ALBUM_SORT_ORDER, "artist");
                        reloadAlbums();
                        highlightSortOption(sortMenu);
                        break;

                    case R.id.release:
                        Preferences.getInstance().put(Preferences.PrefKey.ALBUM_SORT_ORDER, "minyear");
                        reloadAlbums();
                        highlightSortOption(sortMenu);
                        break;



                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // Returning false reports the click as not consumed.
            return false;
        }
    };

    /**
     * First paints every item title black, then paints the one matching the stored order deep
     * orange; a stored value other than the three handled leaves all items black.
     */
    private void highlightSortOption(PopupMenu sortMenu) {
        // Falls back to "album" when no order is stored, so the name item is highlighted by
        // default.
        String sortOrder = Preferences.getInstance().get(Preferences.PrefKey.ALBUM_SORT_ORDER, "album");

        for (int i = 0; i < sortMenu.getMenu().size(); i++) {
            MenuItem mi = sortMenu.getMenu().getItem(i);
            SpannableString spanString = new SpannableString(mi.getTitle());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            mi.setTitle(spanString);
        }

        MenuItem selectedItem;
        SpannableString spanString;
        if (sortOrder.equalsIgnoreCase("minyear")) {
                selectedItem = sortMenu.getMenu().findItem(R.id.release);
                spanString = new SpannableString(selectedItem.getTitle());
                spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
                selectedItem.setTitle(spanString);
        } else if (sortOrder.equalsIgnoreCase("album")) {
                selectedItem = sortMenu.getMenu().findItem(R.id.name);
                spanString = new SpannableString(selectedItem.getTitle());
                spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
                selectedItem.setTitle(spanString);
        } else if (sortOrder.equalsIgnoreCase("artist"))
         {
                selectedItem = sortMenu.getMenu().findItem(R.id.artist);
                spanString = new SpannableString(selectedItem.getTitle());
                spanString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spanString.length(), 0);
                selectedItem.setTitle(spanString);
        }
    }

    @Override
    public void reload() {
        // execute() uses AsyncTask's serial executor, so this load waits behind other tasks
        // started the same way, unlike the thread-pool starts elsewhere here.
        new AlbumLoadTask().execute();
    }

    /**
     * Reuses the cached albums when present; otherwise starts a query, whose constructor empties
     * albumList first.
     */
    private void reloadAlbums() {
        if (albums != null) {
            adapter.setAlbums(albums);
        } else
        {
            new AlbumLoadTask().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        context = getContext();
        setHasOptionsMenu(true);
        subscriptions = new io.reactivex.disposables.CompositeDisposable();
        albumList = new ArrayList<>();
        adapter = new AlbumGridAdapter(AlbumFragment.this);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        // The span count comes from Common.getLayoutType(), which the span lookup below also uses
        // for full-width rows.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getContext(), Common.getLayoutType());

        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Logger.log("" + adapter.getItemViewType(position));
                // View type 0 fills a whole row and every other type takes one cell; with a layout
                // type of 3, a type-0 item spans 3 cells and album items 1 each.
                if (adapter.getItemViewType(position) == 0) {
                    return Common.getLayoutType();
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(mGridLayoutManager);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        app = (Common) context.getApplicationContext();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // When scrolling stops, the top button fades out after a 1500 ms delay.
                        gotoTopButton.animate().alpha(0f).setStartDelay(1500);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // No break: dragging also falls through to the settling case, so the
                        // button becomes fully visible in both states.
                        gotoTopButton.clearAnimation();

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        roundBackground = rootView.findViewById(R.id.bg_round_main);
        roundedCorner = rootView.findViewById(R.id.r_corner);
        roundedCornerBlack = rootView.findViewById(R.id.r_corner_black);
        // Needs roundBackground and both rounded layouts, so it has to run after the three
        // findViewById calls above.
        applyThemeColors();
        if (albums != null) {
            adapter.setAlbums(albums);
        } else
        {
            // Runs on the thread pool so that the first load does not wait behind other serially
            // executed tasks.
            new AlbumLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 29 marks the storage-access request; other codes and any non-OK result are
        // ignored, leaving pendingDelete untouched.
        if (requestCode == 29) {
            if (resultCode == Activity.RESULT_OK) {
                // Taking a persistable read and write grant keeps access to the returned URI
                // across restarts; data is assumed non-null when the result is OK.
                app.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    // The songs of the albums chosen for deletion. onSongDeleted is called back
                    // through the passed listener.
                    MediaUris.deleteSongs(AlbumFragment.this, pendingDelete, this);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is treated as the RefreshListener; for any other host
        // playerCallback stays null.
        if (context instanceof MainActivity) {
            playerCallback = (RefreshListener) context;
        }
    }

    /**
     * albumPosition must be a valid index into albumList. With an empty song list, that album is
     * removed, the grid refreshed and a toast shown, and true is returned; otherwise nothing
     * changes.
     */
    public boolean removeIfEmpty(ArrayList<Song> songArrayList, int albumPosition) {
        if (songArrayList.size() == 0) {
            albumList.remove(albumPosition);
            adapter.setAlbums(albumList);
            Toast.makeText(context, R.string.no_songs_in_this_album, Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    public void showSortMenu(View view) {
        // A new popup is built on every call, and sortMenu always points to the latest one so the
        // listener highlights the right menu.
        sortMenu = new PopupMenu(getContext(), view);
        sortMenu.getMenuInflater().inflate(R.menu.sort_album, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuListener);
        highlightSortOption(sortMenu);
        sortMenu.show();
    }

    public void startEditMode() {
        adapter.enterEditMode();
    }

   public void applyThemeColors(){
       // Mode 1: custom color, 2: white, 3: black; corner flag 3 rounds the top corners
       switch (ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE")){
           case 2:
               roundBackground.setBackgroundColor(getResources().getColor(R.color.white));
               roundedCornerBlack.setVisibility(View.GONE);
               roundedCorner.setRoundedCorners(3);
               roundedCorner.setCornerColor(3, (getResources().getColor(R.color.day_mode_bg_main)));
               break;
           case 1:
               // The stored alpha position is inverted, so a value of 55 gives an alpha of 200 and
               // a value of 0 gives full opacity.
               int color = ThemePrefs.getInt(getContext() , "SET_THEME_COLOR");
               int alphaPos = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR_A_POS");

               roundBackground.setBackgroundColor(color);
               roundedCornerBlack.setVisibility(View.VISIBLE);
               roundedCornerBlack.setRoundedCorners(3);
               roundedCorner.setRoundedCorners(3);
               roundedCorner.setCornerColor(3 , color);
               int alpha = 255-alphaPos;
               roundedCorner.setAlpha(alpha);
               break;
           case 3:
               roundBackground.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
               roundedCorner.setRoundedCorners(3);
               roundedCorner.setCornerColor(3, (getResources().getColor(R.color.black)));
               break;
       }
   }

    @Override
    public void onDetach() {
        super.onDetach();
        playerCallback = null;
        // Clearing then disposing stops every pending subscription; onCreateView creates a new
        // composite for the next view.
        subscriptions.clear();
        subscriptions.dispose();
    }


    @Override
    public void onStart() {
        super.onStart();

        editModeReceiver = new EditModeReceiver();

        final IntentFilter intentFilter = new IntentFilter();
        // Besides the edit-mode actions, the filter also takes a now-playing update action, which
        // no branch below handles.
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CHECK_ALL");
        intentFilter.addAction("EDIT_MODE_PLAY");
        intentFilter.addAction("EDIT_MODE_SHARE");
        intentFilter.addAction("EDIT_MODE_DELETE");
        intentFilter.addAction("EDIT_MODE_ADD");
        intentFilter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // This receiver is the one unregistered in onStop(), so a registration here needs a matching
        // unregistration there.
        getContext().registerReceiver(editModeReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver created in the matching onStart; calling this without that
        // registration would throw.
        getContext().unregisterReceiver(editModeReceiver);
    }

    @Override
    public void onSongDeleted() {
        // Reloads, so albums left without songs drop out of the grid.
        new AlbumLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class EditModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every tab page is alive in the pager: only the one on screen acts on edit-mode actions.
            if (!getUserVisibleHint() && intent.getAction().matches("EDIT_MODE_.*|ACTION_CHECK_ALL")) return;

            try {
                // This stop action passes the visibility filter, so every album page clears its
                // selection, including after this page's own delete broadcast.
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.resetSelection();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // The extra of the same name says whether to check or uncheck all items,
                    // defaulting to uncheck.
                    boolean shouldCheckAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(shouldCheckAll);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.addSelectedToQueue();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // The selection is copied into pendingDelete before deleting so that
                        // onActivityResult can retry the same songs.
                        pendingDelete = new ArrayList<>(adapter.collectSelectedTracks());
                        MediaUris.deleteSongs(AlbumFragment.this, pendingDelete, AlbumFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // Edit mode is ended whether or not the delete threw, by broadcasting the stop
                    // action that this receiver also handles.
                    Intent i = new Intent();
                    i.setAction("ACTION_STOP_EDITMODE");
                    AlbumFragment.this.context.sendBroadcast(i);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.openAddOption();
                }
            }

            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class AlbumLoadTask extends AsyncTask<Void, ArrayList<Album>, Void> {

        /**
         * Runs on the thread that creates the task, so albumList is emptied and this task becomes
         * current before any background work starts.
         */
        AlbumLoadTask() {
            albumList.clear();
            loadTask = this;
        }


        private ArrayList<Album> queryAlbums() {
            // The stored column and direction are concatenated, so "minyear" with the default "
            // ASC" yields "minyear ASC"; with nothing stored it is "album_key ASC".
            String sortOrder = Preferences.getInstance().get(Preferences.PrefKey.ALBUM_SORT_ORDER, "album_key") + Preferences.getInstance().get(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC");
            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.AlbumColumns.ALBUM,
                    MediaStore.Audio.AlbumColumns.ARTIST,
                    MediaStore.Audio.Albums.ALBUM_ART

            };
            Cursor cursor = Common.getAppContext().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
            final ArrayList<Album> arrayList = new ArrayList<>();

            if (cursor != null)                if (cursor.moveToFirst()) {
                do {
                    // Cursor columns follow the projection order: id, album title, artist, then
                    // album art path.
                    Album album = new Album(cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3));
                    // Albums excluded from the "ALBUMS" library are skipped
                    if (!MediaLibraryUtils.allSongsHidden("ALBUMS", "" + album.id)) {
                        arrayList.add(album);
                        // A copy is published each time, so the list seen on the main thread is
                        // not changed by later adds on this thread.
                        publishProgress(new ArrayList<>(arrayList));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return arrayList;
        }


        @Override
        protected Void doInBackground(Void... params) {
            try{
                Log.d("taskissue" , "event doInBackground");
                // The returned list is not kept; the grid is filled only through progress updates,
                // and there is no onPostExecute.
                queryAlbums();
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final void onProgressUpdate(ArrayList<Album>... values) {
            super.onProgressUpdate(values);
            // An update from a task replaced by a newer one returns early, so it cannot append to
            // the list the newer task is rebuilding.
            if (loadTask != this) return;

            // Each update appends the next album from the growing result list
            try
            {
                // publishProgress passes a copy of the growing list, so the entry at index
                // albumList.size() is the first one not yet shown. With 3 albums queried and 2
                // shown, index 2 is appended. If that index is not there yet, the exception is
                // caught and only logged.
                albumList.add(values[0].get(albumList.size()));
                adapter.setAlbums(albumList);
            }

            catch (Exception e) {
                Log.d("onProgressUpdate" , "  update fail  ");
            }
        }
    }
}
