/*
 * Shows the device's artists in a list read from the app's local ArtistTable, sorted by a stored
 * preference, and lets the user re-sort, multi-select, play, add to a playlist or delete them. An
 * ArtistLoadTask queries the table off the main thread and hands rows to the UI one at a time. The
 * shared artists list is cleared by each new task and grown only by the latest one. Edit-mode
 * commands arrive as broadcasts while the fragment is started and are forwarded to the adapter.
 * Deletes that need storage access are retried from onActivityResult with the saved song list.
 */
package com.wellavik.musicplayer.music.mp3.artist;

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
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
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

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.Views.FastScroller;
import com.wellavik.musicplayer.music.mp3.listeners.RefreshListener;
import com.wellavik.musicplayer.music.mp3.listeners.SongDeleteListener;
import com.wellavik.musicplayer.music.mp3.models.Artist;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainActivity;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainPagerAdapter;
import com.wellavik.musicplayer.ss.slc.RoundedCornerBlackLinearLayout;
import com.wellavik.musicplayer.ss.slc.RoundedCornerLinearLayout;

import java.util.ArrayList;

/**
 * As a SongDeleteListener it reloads after a delete finishes, and as a pager TabPage it reloads
 * when the pager asks via reload().
 */
public class ArtistFragment extends Fragment implements SongDeleteListener, MainPagerAdapter.TabPage {

    /**
     * Set in onCreateView from getContext(), so it is null before the view is created.
     */
    private Context context;
    /**
     * Rows currently handed to the adapter; created in onCreateView and emptied by every
     * ArtistLoadTask constructor.
     */
    private ArrayList<Artist> artists;
    private ArtistListAdapter adapter;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    /**
     * Created in onCreateView and disposed in onDestroy, so it must not be used after the fragment
     * is destroyed.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    // the songs of the last delete request, deleted again once storage access is granted
    private ArrayList<Song> pendingDelete = new ArrayList<>();
    /**
     * Only set when attached to MainActivity and cleared in onDetach, so it may be null.
     */
    private RefreshListener host;
    /**
     * The most recently shown sort popup; the click listener re-highlights this menu after
     * changing the order.
     */
    private PopupMenu sortMenu;
    // the latest load; an older one that still runs adds nothing to artists
    private ArtistLoadTask loadTask;
    private Common app;
    private View rootView;
    private View backgroundView;
    /**
     * Rounded-corner layers tinted by applyThemeColors; the black one is shown or hidden depending
     * on the theme mode.
     */
    RoundedCornerLinearLayout cornerLayout;
    RoundedCornerBlackLinearLayout cornerBlackLayout ;


    private ImageView gotoTopButton;

    /**
     * A new receiver is made in each onStart and unregistered in onStop.
     */
    BroadcastReceiver receiver;


    /**
     * Each sort choice saves the column name used in the ORDER BY, reloads, then recolours the
     * menu; returning false leaves the click unconsumed.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");
                        loadArtists();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.num_track:
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfTracksByArtist");
                        loadArtists();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.num_album:
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfAlbumsByArtist");
                        loadArtists();
                        highlightSortOption(sortMenu);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Resets every menu title to black, then tints the entry matching the stored order in deep
     * orange; an order value that matches none of the three leaves all titles black.
     */
    private void highlightSortOption(PopupMenu menu) {
        String type = Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");
        for (int i = 0; i < menu.getMenu().size(); ++i) {
            MenuItem item = menu.getMenu().getItem(i);
            SpannableString spannableString = new SpannableString(item.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);
            item.setTitle(spannableString);
        }
        // Compared case-insensitively, so a stored "ArtistName" still highlights the name entry.
        if (type.equalsIgnoreCase("artistName")) {
            MenuItem item = menu.getMenu().findItem(R.id.name);
            SpannableString spannableString = new SpannableString(item.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spannableString.length(), 0);
            item.setTitle(spannableString);
        } else if (type.equalsIgnoreCase("noOfAlbumsByArtist")) {
            MenuItem item = menu.getMenu().findItem(R.id.num_album);
            SpannableString spannableString = new SpannableString(item.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spannableString.length(), 0);
            item.setTitle(spannableString);
        } else if (type.equalsIgnoreCase("noOfTracksByArtist")) {
            MenuItem item = menu.getMenu().findItem(R.id.num_track);
            SpannableString spannableString = new SpannableString(item.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spannableString.length(), 0);
            item.setTitle(spannableString);
        }
    }

    /**
     * Pager hook for a refresh.
     */
    @Override
    public void reload() {
        loadArtists();
    }

    /**
     * Uses execute(), which runs on AsyncTask's serial executor, unlike the first load in
     * onCreateView, which uses the thread pool.
     */
    private void loadArtists() {
        ArtistLoadTask artistLoadTask = new ArtistLoadTask();
        artistLoadTask.execute();
    }

    /**
     * Inner class, so it reaches the fragment's fields directly; the warning about holding the
     * fragment is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    class ArtistLoadTask extends AsyncTask<Void, ArrayList<Artist>, Void> {
        /**
         * Runs on the constructing thread, normally the main thread: clearing here and claiming
         * loadTask makes any still-running older task's updates be ignored.
         */
        ArtistLoadTask() {
            artists.clear();
            loadTask = this;
        }

        /**
         * Errors from the query are only printed, leaving whatever rows were already published on
         * screen.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            try {
                Log.d("taskissue", "event doInBackground");
                queryArtists();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Results reach the UI only through publishProgress; the returned list is not read by
         * doInBackground.
         */
        private ArrayList<Artist> queryArtists() {

            ArrayList<Artist> artistList = new ArrayList<>();
            // The two preferences are concatenated, so the default sort type carries its own
            // leading space, giving for example "SELECT * FROM ArtistTable ORDER BY artistName
            // ASC".
            String query = "SELECT * FROM ArtistTable ORDER BY " + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName") + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC");
            Cursor cursor = MusicDatabase.getInstance(context).getDatabase().rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Reads the columns by name, so the query depends on ArtistTable having
                        // these five columns.
                        Artist artist = new Artist(cursor.getLong(cursor.getColumnIndex("artistId")),
                                cursor.getString(cursor.getColumnIndex("artistName")),
                                cursor.getString(cursor.getColumnIndex("artistAlbumArt")),
                                cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")),
                                cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist")));

                        // An artist whose songs are all hidden is skipped and never published.
                        if (!MediaLibraryUtils.allSongsHidden("ARTIST", "" + artist.id)) {
                            artistList.add(artist);
                            // A copy is sent each time because publishProgress delivers later on
                            // the main thread while artistList keeps growing here.
                            this.publishProgress(new ArrayList<>(artistList));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            return artistList;
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(ArrayList<Artist>... values) {
            super.onProgressUpdate(values);
            // Drops updates from a task replaced by a newer load, so two loads never interleave
            // rows into artists.
            if (loadTask != this) return;

            try {
                // Appends only the element at the current size: after snapshots of sizes 1, 2 and
                // 3, artists receives indexes 0, 1 and 2, one new row per update. A mismatch
                // throws and is only logged.
                artists.add(values[0].get(artists.size()));
                adapter.setArtists(artists);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onCreateView ran, since disposables is created there.
        disposables.dispose();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the album layout, which holds the recycler, fast scroller, go-to-top button and
        // rounded background views looked up below.
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        context = getContext();
        setHasOptionsMenu(true);
        app = (Common) context.getApplicationContext();
        // Must exist before the first ArtistLoadTask, whose constructor clears it.
        artists = new ArrayList<>();
        disposables = new io.reactivex.disposables.CompositeDisposable();

        gotoTopButton = rootView.findViewById(R.id.goto_top);

        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        // The fast scroller is bound to the recycler before the layout manager and adapter are
        // set.
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ArtistListAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // DRAGGING has no break, so it clears any pending fade and then also runs the
                // SETTLING steps that show the button at full opacity.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Fades the go-to-top button out 1500 ms after scrolling stops.
                        gotoTopButton.animate().alpha(0).setStartDelay(1500);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        backgroundView = rootView.findViewById(R.id.bg_round_main);
        cornerLayout = rootView.findViewById(R.id.r_corner);
        cornerBlackLayout = rootView.findViewById(R.id.r_corner_black);

        // Needs the three background views found just above.
        applyThemeColors();

        // First load on the thread-pool executor.
        ArtistLoadTask artistLoadTask = new ArtistLoadTask();
        artistLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Storage access granted: keep it and retry deleting the artist's songs
        if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            // Persists read and write access to the granted tree, then retries the delete with the
            // songs saved when the user asked for it.
            app.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                // The same song list is reused, so this retry deletes exactly the last selection
                // even though edit mode was already reset.
                MediaUris.deleteSongs(this, pendingDelete, this);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves host null.
        if (context instanceof MainActivity)
            host = (RefreshListener) context;
    }

    /**
     * Builds a fresh popup on each call and highlights the saved order before showing it.
     */
    public void showSortMenu(View view) {
        sortMenu = new PopupMenu(getContext(), view);
        sortMenu.getMenuInflater().inflate(R.menu.sort_artist, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(menuItemClickListener);
        highlightSortOption(sortMenu);
        sortMenu.show();
    }


    /**
     * Hands selection mode to the adapter.
     */
    public void startEditMode() {

        adapter.enterEditMode();
    }

    public void applyThemeColors() {

        // Mode 1 uses the user's colour, mode 2 a light background, mode 3 a dark background; any
        // other value changes nothing.
        switch (ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 1:
                int color = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR");
                int alphaPos = ThemePrefs.getInt(context, "SET_THEME_COLOR_A_POS");
                backgroundView.setBackgroundColor(color);
                cornerBlackLayout.setVisibility(View.VISIBLE);
                cornerBlackLayout.setRoundedCorners(3);
                cornerLayout.setRoundedCorners(3);
                cornerLayout.setCornerColor(3, color);
                // The stored position is inverted: a value of 55 gives 255 - 55 = 200.
                cornerLayout.setAlpha(255 - alphaPos);
                break;
            case 2:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.white));
                cornerBlackLayout.setVisibility(View.GONE);
                cornerLayout.setRoundedCorners(3);
                cornerLayout.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                break;
            // Mode 3 leaves the black corner layer's visibility as it was.
            case 3:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                cornerLayout.setRoundedCorners(3);
                cornerLayout.setCornerColor(3, getResources().getColor(R.color.black));
                break;

        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for the six edit-mode actions plus a now-playing UI update, which no branch
        // below handles.
        receiver = new EditModeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        intentFilter.addAction("ACTION_CHECK_ALL");
        intentFilter.addAction("EDIT_MODE_PLAY");
        intentFilter.addAction("EDIT_MODE_SHARE");
        intentFilter.addAction("EDIT_MODE_DELETE");
        intentFilter.addAction("EDIT_MODE_ADD");
        intentFilter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // Registered on start and removed in onStop, so broadcasts sent while the fragment is
        // stopped are missed.
        getContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; the receiver field is replaced on the next
        // start.
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onSongDeleted() {
        loadArtists();
    }

    /**
     * Routes each edit-mode action to the adapter.
     */
    class EditModeReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Every tab page is alive in the pager: only the one on screen acts on edit-mode actions.
            if (!getUserVisibleHint() && intent.getAction().matches("EDIT_MODE_.*|ACTION_CHECK_ALL")) return;
            // Actions are compared case-insensitively; ACTION_STOP_EDITMODE is handled even when
            // this page is not visible, so every page leaves edit mode.
            try {
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null)
                        adapter.reset();
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // The extra says whether to select or clear all items; it defaults to false,
                    // which clears them.
                    boolean checkAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(checkAll);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    // The share action is handled by adding the selected items to a playlist.
                    adapter.addSelectedToPlaylist();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // Copied before the stop broadcast resets the adapter, so onActivityResult
                        // can retry with the same songs.
                        pendingDelete = new ArrayList<>(adapter.getSelectedSongs());
                        MediaUris.deleteSongs(ArtistFragment.this, pendingDelete, ArtistFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // Edit mode is ended even if deleteSongs threw, and this broadcast also
                    // reaches this receiver, which then resets the adapter.
                    Intent intent1 = new Intent();
                    intent1.setAction("ACTION_STOP_EDITMODE");
                    ArtistFragment.this.context.sendBroadcast(intent1);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.openAddOptions();
                }
            } catch (
                    NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }
}
