/*
 * Shows the music library's genres in a two-column grid, loaded from the GenresTable database
 * table on a background thread and sorted by a column saved in Preferences. A GenreLoadTask clears
 * the shared genres list when it is created and then streams rows back to the UI thread one at a
 * time, where each row is appended and handed to GenreAdapter. A popup menu changes the sort
 * column and triggers a reload. A broadcast receiver, registered in onStart and unregistered in
 * onStop, forwards edit-mode actions to the adapter. Deletions go through MediaUris with this
 * fragment as the listener, and onSongDeleted reloads the grid.
 */
package com.wellavik.musicplayer.music.mp3.genre;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.wellavik.musicplayer.music.mp3.listeners.RefreshListener;
import com.wellavik.musicplayer.music.mp3.listeners.SongDeleteListener;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.models.Album;
import com.wellavik.musicplayer.music.mp3.models.Genre;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.Logger;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainActivity;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainPagerAdapter;
import com.wellavik.musicplayer.ss.slc.RoundedCornerBlackLinearLayout;
import com.wellavik.musicplayer.ss.slc.RoundedCornerLinearLayout;

import java.util.ArrayList;

public class GenreFragment extends Fragment implements SongDeleteListener, MainPagerAdapter.TabPage {
    private View rootView;
    /**
     * Owned by this fragment and passed to the adapter after every change; created in
     * onCreateView, so loadGenres must not run before that.
     */
    private ArrayList<Genre> genres;
    private Context context;
    private RecyclerView recyclerView;
    private GenreAdapter adapter;
    private FastScroller fastScroller;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private ImageView gotoTopButton;
    private View bgRoundView;
    RoundedCornerLinearLayout roundedCorner;
    RoundedCornerBlackLinearLayout roundedCornerBlack;
    /**
     * Set only when the host is MainActivity and cleared again in onDetach, so it can be null.
     */
    private RefreshListener mainCallbacks;
    private Common app;
    // the songs of the last delete request, deleted again once storage access is granted
    private ArrayList<Song> pendingDelete = new ArrayList<>();
    /**
     * Keeps the popup opened last, so the click listener can recolour the same menu after the sort
     * order changes.
     */
    private PopupMenu sortMenu;
    // the latest load; an older one that still runs adds nothing to genres
    private GenreLoadTask loadTask;

    /**
     * Saves the chosen sort column, reloads the genres and highlights the new choice; it returns
     * false in every case, including handled items.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            try {
                switch (menuItem.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().putString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName");
                        loadGenres();
                        updateSortMenuColors(sortMenu);
                        break;

                    case R.id.num_album:
                        Preferences.getInstance().putString(Preferences.PrefKey.GENRE_SORT_ORDER, "NO_OF_SONG_IN_GENRE");
                        loadGenres();
                        updateSortMenuColors(sortMenu);
                        break;
                    default:
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_album_layout, group, false);
        context = getContext();
        setHasOptionsMenu(true);
        app = (Common) context.getApplicationContext();
        genres = new ArrayList<>();

        fastScroller = rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Two columns: view type 0 fills both, so it takes the full width, while every other item
        // takes half.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter field is read lazily, when the layout asks for span sizes, which
                // happens only after setAdapter below.
                Logger.log("" + adapter.getItemViewType(position));
                if (adapter.getItemViewType(position) == 0) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(manager);

        disposables = new io.reactivex.disposables.CompositeDisposable();
        adapter = new GenreAdapter(this);

        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Idle fades the go-to-top button out after 1.5 s; dragging cancels that fade and
                // falls through to settling, which shows the button at full opacity.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        gotoTopButton.animate().alpha(0f).setStartDelay(1500);
                        break;
                    // No break here, on purpose: dragging also runs the settling branch.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        roundedCorner = rootView.findViewById(R.id.r_corner);
        roundedCornerBlack = rootView.findViewById(R.id.r_corner_black);
        bgRoundView = rootView.findViewById(R.id.bg_round_main);

        // The theme views are looked up above, before applyTheme uses them; loadGenres comes last
        // because its task clears genres, which must exist by then.
        applyTheme();
        loadGenres();

        return rootView;
    }

    private void updateSortMenuColors(PopupMenu menu) {
        // Defaults to "genreName" when nothing is saved, which matches the default used by the
        // query.
        String sortType = Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName");

        // Every title is first reset to black, so only one item stays highlighted after a change.
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
            item.setTitle(s);
        }

        // The comparison ignores case; for example, a saved "NO_OF_SONG_IN_GENRE" turns the
        // num_album item deep orange, and any unknown value leaves every item black.
        if (sortType.equalsIgnoreCase("genreName")) {
            MenuItem item = menu.getMenu().findItem(R.id.name);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
            item.setTitle(s);
        } else if (sortType.equalsIgnoreCase("NO_OF_SONG_IN_GENRE")) {
            MenuItem item = menu.getMenu().findItem(R.id.num_album);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, s.length(), 0);
            item.setTitle(s);

        }
    }

    @Override
    public void reload() {
        loadGenres();
    }

    private void loadGenres() {
        // Tasks run on the thread pool, so several loads can overlap; the task's constructor marks
        // the newest one as current.
        new GenreLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Request code 29 comes back from the storage picker. The tree URI gets persisted read and
        // write access before the songs chosen for deletion are deleted again.
        if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            // Get Uri from Storage Access Framework.
            Uri treeUri = data.getData();
            app.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            try {
                MediaUris.deleteSongs(GenreFragment.this, pendingDelete, GenreFragment.this);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other hosts leave mainCallbacks null.
        if (context instanceof MainActivity) {
            mainCallbacks = (RefreshListener) context;
        }
    }

    /**
     * Given an empty album list, removes the genre at position, refreshes the adapter and shows a
     * toast, then returns true; a non-empty list changes nothing and returns false.
     */
    public boolean removeIfEmpty(ArrayList<Album> list, int position) {
        if (list.size() == 0) {
            genres.remove(position);
            adapter.setGenres(genres);
            Toast.makeText(context, R.string.no_songs_in_this_album, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public void showSortMenu(View view) {

        // A new popup is built on every call and anchored to the given view, and it gets its
        // highlight before it is shown.
        sortMenu = new PopupMenu(getContext(), view);
        sortMenu.getMenuInflater().inflate(R.menu.sort_genre, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(menuItemClickListener);
        updateSortMenuColors(sortMenu);
        sortMenu.show();
    }

    public void startEditMode() {
        adapter.enterEditMode();
    }

    @SuppressLint("StaticFieldLeak")
    class GenreLoadTask extends AsyncTask<Void, ArrayList<Genre>, Void> {
        /**
         * Runs on the thread that calls loadGenres, so the list is emptied and this task becomes
         * current before any background work starts.
         */
        GenreLoadTask() {
            genres.clear();
            loadTask = this;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                // Any exception from the query is caught and printed, so a failed load simply
                // leaves the rows added so far.
                queryGenres();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        public ArrayList<Genre> queryGenres() {
            ArrayList<Genre> genreList = new ArrayList<>();

            // The default direction is ascending for the name column and descending otherwise, so
            // genres with the most songs come first.
            String sortType = Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName").equalsIgnoreCase("genreName") ? " ASC" : " DESC";
            // A saved GENRE_SORT_TYPE overrides that default; with the song-count column and no
            // saved type, the query ends in "ORDER BY NO_OF_SONG_IN_GENRE DESC".
            String query = "SELECT * FROM GenresTable ORDER BY " + Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName") + Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_TYPE, sortType);
            Cursor cursor = app.getMusicDatabase().getDatabase().rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are looked up by name, so the table must contain these five.
                        Genre genre = new Genre(cursor.getLong(cursor.getColumnIndex("genreId")),
                                cursor.getString(cursor.getColumnIndex("genreName")),
                                cursor.getString(cursor.getColumnIndex("genreAlbumArt")),
                                cursor.getInt(cursor.getColumnIndex("noOfAlbumsInGenre")),
                                cursor.getInt(cursor.getColumnIndex("NO_OF_SONG_IN_GENRE")));
                        genreList.add(genre);
                        // A copy of the growing list is published after every row, and
                        // onProgressUpdate picks out only the next row it has not seen yet.
                        publishProgress(new ArrayList<>(genreList));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
            return genreList;
        }

        @Override
        protected final void onProgressUpdate(ArrayList<Genre>... values) {
            super.onProgressUpdate(values);
            // Updates from a task that a newer load has replaced are dropped, so two overlapping
            // loads never mix their rows.
            if (loadTask != this) return;
            try {
                // genres.size() is the index of the first unseen row. After two updates the list
                // holds two genres, so the third snapshot gives index 2; a missing index is caught
                // below and only logged.
                genres.add(values[0].get(genres.size()));
                adapter.setGenres(genres);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    // receive every action from editmode
    class EditModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every tab page is alive in the pager: only the one on screen acts on edit-mode actions.
            if (!getUserVisibleHint() && intent.getAction().matches("EDIT_MODE_.*|ACTION_CHECK_ALL")) return;
            try {
                // ACTION_STOP_EDITMODE is not matched by the visibility filter above, so every
                // registered page leaves edit mode.
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.exitEditMode();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    boolean checkAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(checkAll);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.addToPlaylist();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // The selection is kept in pendingDelete, so onActivityResult can repeat
                        // the same deletion once storage access has been granted.
                        pendingDelete = new ArrayList<>(adapter.collectSelected());
                        MediaUris.deleteSongs(GenreFragment.this, pendingDelete, GenreFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // This stop broadcast also reaches this receiver, which is what takes the
                    // adapter out of edit mode after a delete.
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    GenreFragment.this.context.sendBroadcast(stopIntent);


                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.openAddOptions();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recreated in every onStart; onStop unregisters the instance stored here.
     */
    BroadcastReceiver receiver;

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver replaces the field each time, and onStop() unregisters whichever one is stored
        // there. The two calls must stay paired.
        receiver = new EditModeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_ADD");
        // This action matches none of the branches in onReceive, so it is received without any
        // effect.
        filter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Assumes onStart registered this receiver; unregistering one that was never registered
        // throws.
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment is detached.
        mainCallbacks = null;
    }

    @Override
    public void onSongDeleted() {
        // Reloads, so genres left without songs show their new track count.
        loadGenres();
    }

    public void applyTheme() {
        // Modes other than 1, 2 and 3 leave the views as they are.
        switch (ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 1: // custom colour
                int color = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR");
                int savedPosition = ThemePrefs.getInt(context, "SET_THEME_COLOR_A_POS");

                bgRoundView.setBackgroundColor(color);
                roundedCornerBlack.setVisibility(View.VISIBLE);
                roundedCornerBlack.setRoundedCorners(3);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, color);
                // The opacity comes from the saved position; for example, a saved position of 55
                // gives 255 − 55 = 200.
                roundedCorner.setAlpha(255 - savedPosition);

                break;
            case 2: // light theme
                bgRoundView.setBackgroundColor(getResources().getColor(R.color.white));
                roundedCornerBlack.setVisibility(View.GONE);
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                break;
            // Unlike the light theme, this mode does not change whether the black corner layer is
            // visible; it keeps whatever state it already has.
            case 3: // black theme
                bgRoundView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                roundedCorner.setRoundedCorners(3);
                roundedCorner.setCornerColor(3, getResources().getColor(R.color.black));
                break;
        }
    }
}
