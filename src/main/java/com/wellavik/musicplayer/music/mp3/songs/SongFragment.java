/*
 * Shows a list of songs, either every music file on the device or the songs of a favorites list,
 * playlist, genre or other source picked by the type and param given to the constructor. Each
 * onResume starts the loader that matches the type; the song loaders defined here empty the shared
 * songs list when created and refill it row by row through progress updates, handing it to
 * SongAdapter each time. That same songs list backs play all, shuffle, the per-song options dialog
 * and some broadcast actions, while selectedPosition ties an options dialog to the song it was
 * opened for. Behind the list, the current song's album art is blurred off the main thread and
 * cross-faded between two image views. Edit-mode and playback commands arrive as broadcasts,
 * handled only between onStart and onStop.
 */
package com.wellavik.musicplayer.music.mp3.songs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.Views.FastScrollerSong;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.model.BitmapBlur;
import com.wellavik.musicplayer.music.mp3.listeners.RefreshListener;
import com.wellavik.musicplayer.music.mp3.listeners.SongDeleteListener;
import com.wellavik.musicplayer.music.mp3.genre.GenreAdapter;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistFragment;
import com.wellavik.musicplayer.music.mp3.tagEditor.Id3TagEditorActivity;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainActivity;
import com.wellavik.musicplayer.music.mp3.tasks.AddToQueueTask;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteFragment;
import com.wellavik.musicplayer.ss.slc.RoundedCornerBlackLinearLayout;
import com.wellavik.musicplayer.ss.slc.RoundedCornerLinearLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * The no-argument constructor gives the all-songs view; the two-argument one gives a filtered view
 * whose source onResume chooses from type.
 */
@SuppressLint("ValidFragment")
public class SongFragment extends Fragment implements View.OnClickListener, SongDeleteListener {
    /**
     * type is compared ignoring case with FavoriteFragment.TAG, the simple name of
     * PlaylistFragment, GenreAdapter.FROM_GENRES or ActivityCommon.TAG; param carries the playlist
     * or genre id those sources need. Both stay null in the all-songs view.
     */
    public String type;
    public String param;
    /**
     * True only after the no-argument constructor; it picks ScanSongsTask over the typed loaders
     * in onResume and the sort_song menu over sort_song_child.
     */
    boolean isAllSongs = true;
    /**
     * Index into songs of the row whose options dialog is open; set by showSongOptions and read by
     * each dialog action in onClick, so songs must not be reloaded while the dialog is open.
     */
    private int selectedPosition;
    AlertDialog dialog;
    RoundedCornerLinearLayout roundedLayout;
    RoundedCornerBlackLinearLayout roundedBlackLayout;
    private PopupMenu sortMenu;
    private Common app;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private ImageView gotoTopButton;
    private RecyclerView recyclerView;
    private RefreshListener refreshListener;
    private ImageView bgMain;
    private ImageView bgSub;
    /**
     * Alternates on each toggleBackground call: true means the next call fades the new art in on
     * bgSub, false means the next one puts it on bgMain and fades bgSub out.
     */
    private boolean toggleFlag = true;
    /**
     * Lets the first art shown skip the fade-in; cleared by the first bgSub update and by any
     * update made without art.
     */
    private boolean firstRun = true;
    /**
     * Album id of the art last requested. It starts at 0, and a load starts only when the current
     * song's album id differs from it, so several songs from one album load the art once.
     */
    private long lastAlbumId;
    private Handler handler;
    /**
     * Blurred art from the latest load, or null when loading failed or was skipped; the fade
     * runnables read it on the main thread and use the main_color_ss color when it is null.
     */
    private Bitmap albumArt;
    private Song nowPlaying;
    /**
     * Filled from the saved queue only when the music service is not initialized, to find the
     * current song's album.
     */
    private ArrayList<Song> queue;
    /**
     * Songs shown and acted on. The loaders clear it when constructed and grow it one song per
     * progress update; SongLoadTask then replaces it with its final result, while ScanSongsTask
     * leaves it holding only songs outside hidden folders.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    // the songs of the last delete request, deleted again once storage access is granted
    private ArrayList<Song> pendingDelete = new ArrayList<>();
    /**
     * Each item stores a column name under the preference key for the current view and reloads
     * through onResume. Top-level items write SONG_SORT_ORDER; child items write the
     * favorites/playlist key or the genre key depending on type, and write nothing for other
     * types, though the reload still happens.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            try {
                switch (item.getItemId()) {
                    case R.id.song_name:
                        // Only the column is stored; queries append SONG_SORT_TYPE (default "
                        // ASC"), so this order becomes "_display_name ASC" by default.
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, "_display_name");
                        // onResume is called directly to rerun the loader for this view, which
                        // rereads the new order.
                        onResume();
                        break;
                    case R.id.song_date:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, "date_added");
                        onResume();
                        break;

                    case R.id.song_artist:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, "artist");
                        onResume();
                        break;
                    case R.id.song_name_child:
                        // Favorites and playlists share one key whose values are FavoritesTable
                        // columns read by loadFavorites; genres use a separate key holding
                        // MediaStore column names.
                        if (type.equalsIgnoreCase(FavoriteFragment.TAG) ||
                                type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
                        } else if (type.equalsIgnoreCase(GenreAdapter.FROM_GENRES)) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, "title");
                        }
                        onResume();
                        break;

                    case R.id.song_artist_child:
                        if (type.equalsIgnoreCase(FavoriteFragment.TAG) ||
                                type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songArtist");
                        } else if (type.equalsIgnoreCase(GenreAdapter.FROM_GENRES)) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, "artist");
                        }
                        onResume();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returning false leaves the click unconsumed; the preference write and reload have
            // already run.
            return false;
        }
    };
    private SongAdapter adapter;
    private Context appContext;
    private FastScrollerSong fastScroller;
    private View roundBackground;
    private BroadcastReceiver actionReceiver;
    /**
     * First half of the cross-fade, run on the main thread through handler: puts the new art, or
     * the plain color when there is none, on bgSub and fades it in.
     */
    Runnable bgSubFadeRunnable = new Runnable() {
        @Override
        public void run() {
            // No art loaded: bgSub gets the main_color_ss background and fades in like a new image
            // would.
            if (albumArt == null) {
                firstRun = false;
                bgSub.setBackgroundColor(appContext.getResources()
                        .getColor(R.color.main_color_ss));
                bgSub.setVisibility(View.VISIBLE);
                Animation faded = AnimationUtils.loadAnimation(appContext,
                        R.anim.fade_in);
                bgSub.startAnimation(faded);
            } else {
                // The very first art appears without animation, so opening the screen does not
                // begin with a fade.
                if (firstRun) {
                    firstRun = false;
                    bgSub.setImageBitmap(albumArt);
                    bgSub.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // Clears any color filter so the new art shows in its own colors.
                        bgSub.clearColorFilter();
                        bgSub.setImageBitmap(albumArt);
                        bgSub.setVisibility(View.VISIBLE);
                        Animation faded = AnimationUtils.loadAnimation(appContext,
                                R.anim.fade_in);
                        bgSub.startAnimation(faded);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Second half of the cross-fade: puts the new art, or the color, on bgMain, then fades out
     * bgSub, which still shows the previous art, and makes it invisible when the fade ends.
     */
    Runnable bgMainFadeRunnable = new Runnable() {
        @Override
        public void run() {
            Animation faded;
            Animation.AnimationListener fadeOutListener;
            if (albumArt == null) {
                firstRun = false;
                bgMain.setBackgroundColor(appContext.getResources()
                        .getColor(R.color.main_color_ss));
                faded = AnimationUtils.loadAnimation(appContext,
                        R.anim.fade_out);
                fadeOutListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
            } else {
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(albumArt);
                faded = AnimationUtils.loadAnimation(appContext,
                        R.anim.fade_out);
                fadeOutListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSub.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
            }
            // The fade-out runs on bgSub, not bgMain; the listener hides bgSub at the end so it
            // does not reappear once the animation finishes.
            faded.setAnimationListener(fadeOutListener);
            bgSub.startAnimation(faded);
        }
    };
    private View rootView;


    public SongFragment() {
        // Required empty public constructor
    }

    /**
     * Filtered view: type selects the loader in onResume and param is passed to it, for example a
     * playlist id for the PlaylistFragment type.
     */
    public SongFragment(String type, String param) {
        this.type = type;
        this.param = param;
        isAllSongs = false;
        songs = new ArrayList<>();
    }

    /**
     * Colors every title in the sort popup black and then the one matching the stored order
     * deep_orange. The all-songs menu reads SONG_SORT_ORDER, the child menu reads the favorites or
     * genre key by type; a stored value that matches no item leaves all items black, and for other
     * types nothing is recolored.
     */
    private void applySortHighlight(PopupMenu sortMenu) {
        MenuItem sortHighlight = null;
        SpannableString sortHighlightString = null;
        ForegroundColorSpan fcs = null;
        String highlightText;
        if (isAllSongs) {
            highlightText = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, "_display_name");
            // Reset pass: each title gets an explicit black span before the chosen one is
            // recolored.
            for (int i = 0; i < sortMenu.getMenu().size(); i++) {
                MenuItem item;
                item = sortMenu.getMenu().getItem(i);
                SpannableString spanStringTitle = new SpannableString(item.getTitle());
                spanStringTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanStringTitle.length(), 0);
                item.setTitle(spanStringTitle);
            }
            // Matches ignore case and use the same strings sortMenuListener stores, e.g. a stored
            // "date_added" highlights song_date.
            if (highlightText.equalsIgnoreCase("_display_name")) {

                sortHighlight = sortMenu.getMenu().findItem(R.id.song_name);
                sortHighlightString = new SpannableString(sortHighlight.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));

            } else if (highlightText.equalsIgnoreCase("date_added")) {
                sortHighlight = sortMenu.getMenu().findItem(R.id.song_date);
                sortHighlightString = new SpannableString(sortHighlight.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));

            } else if (highlightText.equalsIgnoreCase("artist")) {
                sortHighlight = sortMenu.getMenu().findItem(R.id.song_artist);
                sortHighlightString = new SpannableString(sortHighlight.getTitle());
                fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));

            }

        } else {
            if (type.equalsIgnoreCase(FavoriteFragment.TAG) ||
                    type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                highlightText = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
                for (int i = 0; i < sortMenu.getMenu().size(); i++) {
                    MenuItem item;
                    item = sortMenu.getMenu().getItem(i);
                    SpannableString spanStringTitle = new SpannableString(item.getTitle());
                    spanStringTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanStringTitle.length(), 0);
                    item.setTitle(spanStringTitle);
                }

                if (highlightText.equalsIgnoreCase("songTitle")) {
                    sortHighlight = sortMenu.getMenu().findItem(R.id.song_name_child);
                    sortHighlightString = new SpannableString(sortHighlight.getTitle());
                    fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));

                } else if (highlightText.equalsIgnoreCase("songArtist")) {
                    sortHighlight = sortMenu.getMenu().findItem(R.id.song_artist_child);
                    sortHighlightString = new SpannableString(sortHighlight.getTitle());
                    fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));

                }

            } else if (type.equalsIgnoreCase(GenreAdapter.FROM_GENRES)) {
                highlightText = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, "title");

                for (int i = 0; i < sortMenu.getMenu().size(); i++) {
                    MenuItem item;
                    item = sortMenu.getMenu().getItem(i);
                    SpannableString spanStringTitle = new SpannableString(item.getTitle());
                    spanStringTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanStringTitle.length(), 0);
                    item.setTitle(spanStringTitle);
                }

                if (highlightText.equalsIgnoreCase("title")) {
                    sortHighlight = sortMenu.getMenu().findItem(R.id.song_name_child);
                    sortHighlightString = new SpannableString(sortHighlight.getTitle());
                    fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));

                } else if (highlightText.equalsIgnoreCase("artist")) {
                    sortHighlight = sortMenu.getMenu().findItem(R.id.song_artist_child);
                    sortHighlightString = new SpannableString(sortHighlight.getTitle());
                    fcs = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
                }
            }
        }
        // sortHighlightString and fcs are always set together with sortHighlight, so checking
        // sortHighlight covers all three.
        if (sortHighlight != null) {
            sortHighlightString.setSpan(fcs, 0, sortHighlightString.length(), 0);
            sortHighlight.setTitle(sortHighlightString);
        }

    }

    /**
     * Loads the current song's album art, blurs it in the background and hands it to
     * toggleBackground. With the music service initialized the song comes from it; otherwise the
     * saved queue and the CURRENT_SONG_POSITION preference give the song, e.g. position 2 picks
     * the queue's third song.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadAlbumArt() {
        if (app.isInitialized()) {
            nowPlaying = app.getMusicService().getCurrentSong();
            // Skips the task when nothing is playing or the album matches lastAlbumId, so repeated
            // now-playing broadcasts for one album leave the background alone. lastAlbumId is
            // updated before the load runs, so a failed load is not retried for the same album.
            if (nowPlaying != null && lastAlbumId != nowPlaying.albumId) {
                lastAlbumId = nowPlaying.albumId;

                // LOAD AND SET BLURRED ART
                new AsyncTask<Void, Void, Bitmap>() {
                    // Values passed to BitmapBlur.blur together with the bitmap read from the
                    // album art URI.
                    float scale = 0.04f;
                    int radius = 3;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return loadBlurredArt(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        showArt(bitmap);
                    }

                    protected Bitmap loadBlurredArt(Void... params) {
                        // Runs on the worker thread and reads the nowPlaying field there; any
                        // failure, such as missing art, is printed and yields null.
                        Uri artworkUri = MediaUris.getAlbumArtUri(nowPlaying.albumId);
                        try {
                            return BitmapBlur.blur(MediaStore.Images.Media
                                    .getBitmap(getContext().getContentResolver(), artworkUri), scale, radius);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    // Runs on the main thread via onPostExecute; a null bitmap still toggles the
                    // background, which then shows the plain color.
                    protected void showArt(Bitmap art) {
                        super.onPostExecute(art);
                        try {
                            albumArt = art;
                            toggleBackground();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }
        } else {
            // Without an initialized service, the queue lookup, the album check and the
            // lastAlbumId update all happen inside doInBackground.
            try {
                // LOAD AND SET BLURRED ART
                new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04f;
                    int radius = 3;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return loadCurrentArt(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        showArt(bitmap);
                    }

                    protected Bitmap loadCurrentArt(Void... params) {
                        try {
                            queue = app.getMusicDatabase().getSavedQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // Only a new album is decoded; when it matches lastAlbumId, or the
                            // queue is empty or the position is out of range, the task yields
                            // null.
                            if (lastAlbumId != queue.get(position).albumId) {
                                lastAlbumId = queue.get(position).albumId;
                                Uri artworkUri = MediaUris.getAlbumArtUri(queue.get(position).albumId);
                                return BitmapBlur.blur(MediaStore.Images.Media
                                        .getBitmap(getContext().getContentResolver(), artworkUri), scale, radius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    protected void showArt(Bitmap art) {
                        super.onPostExecute(art);
                        // A null result for an unchanged album also reaches toggleBackground here,
                        // which then shows the plain color.
                        albumArt = art;
                        toggleBackground();
                    }
                }.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reloads the list each time the fragment resumes; the sort menu, tag editor result, deletions
     * and some broadcasts also call it directly to force a reload. Filtered views pick a loader by
     * type, and an unknown type loads nothing; the all-songs view scans MediaStore; the background
     * art is refreshed last.
     */
    @Override
    public void onResume() {
        if (!isAllSongs) {
            if (type.equalsIgnoreCase(ActivityCommon.TAG)) {
                // This type loads through the database's own task, which is given the adapter and
                // type but not param.
                MusicDatabase.getInstance(getContext()).new LoadSongsTask(adapter, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (type.equalsIgnoreCase(GenreAdapter.FROM_GENRES)) {
                // Genres load synchronously on the main thread through MediaLibraryUtils, using
                // the genre id in param, and replace the list in one step.
                songs.clear();
                songs.addAll(MediaLibraryUtils.getSongs("GENRES", param));
                adapter.setSongs(songs);
            } else if (type.equalsIgnoreCase(FavoriteFragment.TAG)) {
                new SongLoadTask(adapter, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                new SongLoadTask(adapter, type, param).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // A new task each time, since an AsyncTask instance can execute only once; the thread
            // pool executor lets it run alongside the art task.
            new ScanSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        loadAlbumArt();
        super.onResume();
    }

    /**
     * Inflates the layout, wires the list, fast scroller and go-to-top button, and builds the
     * adapter; the songs are loaded later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_song_layout, container, false);

        // Kept for the fade runnables and the receiver, which run after the view exists.
        appContext = getContext();
        setHasOptionsMenu(true);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        // The application object must be Common; it supplies the music service, database and
        // playback controller used throughout.
        app = (Common) appContext.getApplicationContext();

        fastScroller = rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(this);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        fastScroller.setRecyclerView(recyclerView);
        // refreshListener was set in onAttach, which runs before onCreateView, and is null when
        // the host is not MainActivity.
        adapter = new SongAdapter(this, refreshListener, new SongItemListener());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The go-to-top button is fully opaque while the list moves and fades out 1500 ms
                // after scrolling stops.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        gotoTopButton.animate().alpha(0f).setStartDelay(1500);
                        break;

                    // No break: dragging first clears the button's animation, then falls through
                    // to make it opaque and visible as settling does.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });


        // Created on the thread running onCreateView, the main thread, so the posted fades touch
        // views there.
        handler = new Handler();
        bgMain = rootView.findViewById(R.id.bg_main);
        bgSub = rootView.findViewById(R.id.bg_sub);
        roundBackground = rootView.findViewById(R.id.bg_round_main);
        roundedLayout = rootView.findViewById(R.id.r_corner);
        roundedBlackLayout = rootView.findViewById(R.id.r_corner_black);
        // Called after the views it touches have been looked up.
        applyTheme();
        return rootView;
    }

    /**
     * Request 3565 is the tag editor started from onClick; a successful edit reloads the list.
     * Request 29 with RESULT_OK persists read and write access to the returned URI, then repeats
     * the delete of pendingDelete with this fragment as caller and deletion listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 29:
                if (resultCode == Activity.RESULT_OK) {
                    // A persistable grant keeps access to that URI across restarts, so later
                    // deletes can use it without asking again.
                    app.getContentResolver().takePersistableUriPermission(intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        MediaUris.deleteSongs(this, pendingDelete, this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 3565:
                if (resultCode == Activity.RESULT_OK) {

                    onResume();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a MainActivity host is cast to RefreshListener; other hosts leave it null.
        if (context instanceof MainActivity) {
            refreshListener = (RefreshListener) context;
        }
    }

    /**
     * Lets the host switch the adapter into multi-select mode; the receiver's EDIT_MODE_ actions
     * then act on that selection.
     */
    public void startEditMode() {
        adapter.enterEditMode();
    }

    /**
     * Colors the rounded backdrop by THEME_COLOR_MODE: 1 uses the stored theme color and alpha
     * position, 2 a white look with the black layer hidden, 3 the round_fragment_bg color with
     * black corners. Any other mode value changes nothing.
     */
    public void applyTheme() {
        switch (ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 1:
                int themeColor = ThemePrefs.getInt(getContext(), "SET_THEME_COLOR");
                int alphaPos = ThemePrefs.getInt(appContext, "SET_THEME_COLOR_A_POS");
                roundBackground.setBackgroundColor(themeColor);
                roundedBlackLayout.setVisibility(View.VISIBLE);
                // 3 = bottom corners
                roundedBlackLayout.setRoundedCorners(3);

                roundedLayout.setRoundedCorners(3);
                roundedLayout.setCornerColor(3, themeColor);

                // Alpha is the inverse of the stored position: position 55 gives 200, position 0
                // gives 255.
                roundedLayout.setAlpha(255 - alphaPos);
                break;
            case 2:
                roundBackground.setBackgroundColor(getResources().getColor(R.color.white));
                roundBackground.setAlpha(1);
                roundedBlackLayout.setVisibility(View.GONE);
                roundedLayout.setRoundedCorners(3);
                roundedLayout.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                break;
            case 3:
                // Mode 3 sets neither roundBackground's alpha nor roundedBlackLayout's visibility,
                // so both keep their current values.
                roundBackground.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                roundedLayout.setRoundedCorners(3);
                roundedLayout.setCornerColor(3, getResources().getColor(R.color.black));
                break;
        }
    }

    /**
     * Flips toggleFlag and posts the matching fade runnable, first removing any pending post of
     * the same one so it is replaced, not doubled. Three loads in a row post sub, main, then sub.
     */
    public void toggleBackground() {
        if (toggleFlag) {
            toggleFlag = false;
            handler.removeCallbacks(bgSubFadeRunnable);
            handler.post(bgSubFadeRunnable);
        } else {
            toggleFlag = true;
            handler.removeCallbacks(bgMainFadeRunnable);
            handler.post(bgMainFadeRunnable);
        }
    }

    @Override
    public void onDetach() {
        // disposables is created in onCreateView; the catch covers a detach before that ran.
        // refreshListener is cleared along with it.
        super.onDetach();
        try {
            disposables.dispose();
            refreshListener = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is registered on every start and unregistered in onStop, so broadcasts
        // are handled only while the fragment is started; the two calls must stay paired, as
        // unregistering a receiver that is not registered throws.
        actionReceiver = new SongActionReceiver();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("ACTION_SHUFF_ALL");
        actionFilter.addAction("ACTION_PLAY_ALL");
        actionFilter.addAction("UPDATE_TAG");
        actionFilter.addAction("ACTION_STOP_EDITMODE");
        actionFilter.addAction("ACTION_CHECK_ALL");
        actionFilter.addAction("EDIT_MODE_PLAY");
        actionFilter.addAction("EDIT_MODE_SHARE");
        actionFilter.addAction("EDIT_MODE_DELETE");
        actionFilter.addAction("EDIT_MODE_REMOVE");
        actionFilter.addAction("EDIT_MODE_ADD");
        actionFilter.addAction("EDIT_MODE_TAG");


        actionFilter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // From API 33 (TIRAMISU) a receiver for non-system broadcasts must declare whether it is
        // exported; RECEIVER_NOT_EXPORTED lets only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(actionReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(actionReceiver, actionFilter);
        }
    }

    /**
     * Pairs with the registration in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(actionReceiver);
    }

    /**
     * Handles the go-to-top button, the play-all and shuffle-all views and the options dialog
     * buttons. The first three return early; the dialog actions use songs at selectedPosition and
     * break to the final dismiss; ids not listed return without touching the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goto_top:
                recyclerView.scrollToPosition(0);
                return;
            case R.id.edit_tag:
                Intent openTagEditor = new Intent(getActivity(), Id3TagEditorActivity.class);
                // The path and album id tell the editor which file to edit; its result returns to
                // onActivityResult under 3565, which reloads the list.
                openTagEditor.putExtra("SONG_PATH", songs.get(selectedPosition).path);
                openTagEditor.putExtra("ALBUM_ID", songs.get(selectedPosition).albumId);
                startActivityForResult(openTagEditor, 3565);
                break;

            case R.id.song_playall:
                try {
                    // Play all resets SHUFFLE_MODE to 0 and starts at index 0; shuffle all sets it
                    // to 1. A failure, such as an uninitialized controller, is only printed.
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                    app.getPlaybackController().playFrom(songs, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.song_shuffall:
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    app.getPlaybackController().playShuffled(songs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.share:
                MediaUris.shareSong(getActivity(), songs.get(selectedPosition).path);
                break;
            case R.id.use_as_ringtone:
                MediaUris.setAsRingtone((AppCompatActivity) getActivity(), songs.get(selectedPosition).songId);
                break;
            case R.id.play_next:
                AddToQueueTask playNext = new AddToQueueTask(songs.get(selectedPosition).title, false, songs.get(selectedPosition));
                playNext.execute();
                break;
            case R.id.add_to_queue:
                AddToQueueTask add = new AddToQueueTask(songs.get(selectedPosition).title, true, songs.get(selectedPosition));
                add.execute();
                break;
            case R.id.delete:
                // pendingDelete is replaced, not appended to, so a later result for request 29 in
                // onActivityResult repeats the delete for this one song.
                pendingDelete = new ArrayList<>();
                pendingDelete.add(songs.get(selectedPosition));
                try {
                    MediaUris.deleteSongs(this, pendingDelete, this);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.add_to_playlist:
                app.getMusicDatabase().addToPlaylist(songs.get(selectedPosition));
                break;
            case R.id.equalizer:
                MediaUris.openEqualizer(getContext(), null, 0);
                break;
            default:
                return;
        }
        // Reached only by the dialog actions, which need showSongOptions to have created dialog.
        dialog.dismiss();
    }

    /** The options dialog of one song, opened from the song row's overflow icon. */
    void showSongOptions(int position) {
        // The position is stored first because onClick later looks the song up by it; every id
        // listed must exist in dialog_song_options, or findViewById returns null and the listener
        // call fails.
        selectedPosition = position;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_song_options, null);
        int[] ids = {R.id.play_next, R.id.add_to_queue, R.id.add_to_playlist, R.id.share,
                R.id.use_as_ringtone, R.id.equalizer, R.id.edit_tag, R.id.delete};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }
        // The dialog is titled with the song's title and kept in a field so onClick can dismiss
        // it.
        dialog = new AlertDialog.Builder(getContext()).setTitle(songs.get(position).title).setView(view).create();
        dialog.show();
    }

    /**
     * MediaUris.deleteSongs reports back here; the reload drops the deleted songs from the list.
     */
    @Override
    public void onSongDeleted() {
        onResume();
    }

    /**
     * Loads the favorites list or a playlist off the main thread. Each loaded row can be published
     * as progress so the list grows while loading; onPostExecute swaps in the complete list and
     * broadcasts its size.
     */
    @SuppressLint("StaticFieldLeak")
    public class SongLoadTask extends AsyncTask<Void, ArrayList<Song>, ArrayList<Song>> {
        SongAdapter adapter;
        String type;
        String param;

        public SongLoadTask(SongAdapter adapter, String type) {
            this.adapter = adapter;
            this.type = type;
            // Clearing in the constructor, on the calling thread, empties the list before any
            // progress update, so the index songs.size() used in onProgressUpdate starts at 0.
            songs.clear();
        }

        /**
         * param is the playlist id later passed to querySongs; the one-argument form serves
         * favorites, where no id is needed.
         */
        public SongLoadTask(SongAdapter adapter, String type, String param) {
            this.adapter = adapter;
            this.type = type;
            this.param = param;
            songs.clear();
        }

        /**
         * Builds a MediaStore query from a category and id and maps each row to a Song. SONGS,
         * ALBUMS and ARTIST query the audio table with IS_MUSIC=1 and a non-empty title; PLAYLISTS
         * uses negative ids for built-in lists and otherwise the playlist's member table; GENRES
         * uses the genre's member table. A non-numeric id for a member table makes Long.parseLong
         * throw NumberFormatException.
         */
        private ArrayList<Song> querySongs(String category, String id) {
            final Common musicApp = (Common) Common.getAppContext();
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.ARTIST_ID
            };
            String sort = null;
            Uri sourceUri = null;
            String select = null;
            String[] arg = null;
            if (category.equalsIgnoreCase("SONGS")) {
                select = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''";
                sourceUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                sort = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY)
                        + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
            } else if (category.equalsIgnoreCase("PLAYLISTS")) {
                // -2 reads FavoritesTable and -3 and -4 come from the app database; these return
                // directly without the cursor loop below.
                if (id.equalsIgnoreCase("-1")) { // recently added
                    int filter = Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1);
                    // 604800 seconds is one week (7 × 24 × 3600), so with RECENTLY_ADDED_WEEKS = 2
                    // the cutoff is now minus 1209600 seconds and only songs added after it match;
                    // DATE_ADDED is in seconds, hence the division by 1000.
                    long catOffset = 604800 * filter;
                    long offset = (System.currentTimeMillis() / 1000) - catOffset;
                    sort = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                    select = MediaStore.Audio.Media.DATE_ADDED + ">" + offset + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
                    sourceUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if (id.equalsIgnoreCase("-2")) { // favorite
                    return loadFavorites();

                } else if (id.equalsIgnoreCase("-3")) {
                    return musicApp.getMusicDatabase().getMostPlayed();

                } else if (id.equalsIgnoreCase("-4")) {
                    return musicApp.getMusicDatabase().getRecentlyPlayed();
                } else {
                    // Playlist member rows carry the song's id in AUDIO_ID, so that column
                    // replaces _ID in the projection and is read as the Song id; no selection
                    // filter is applied.
                    projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                    sourceUri = MediaStore.Audio.Playlists.Members.getContentUri(MediaStore.VOLUME_EXTERNAL, Long.parseLong(id));
                    sort = MediaStore.Audio.Playlists.Members.TITLE;
                }
            } else if (category.equalsIgnoreCase("ALBUMS")) {
                select = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != '' AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
                sourceUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                arg = new String[]{id};
                sort = MediaStore.Audio.Media.TITLE_KEY;
            } else if (category.equalsIgnoreCase("ARTIST")) {
                select = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != '' AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
                sourceUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                arg = new String[]{id};
                sort = MediaStore.Audio.Media.TITLE_KEY;
            } else if (category.equalsIgnoreCase("GENRES")) {
                // Genre members use no selection, only the title-key sort.
                sourceUri = MediaStore.Audio.Genres.Members.getContentUri(MediaStore.VOLUME_EXTERNAL, Long.parseLong(id));
                sort = MediaStore.Audio.Genres.Members.TITLE_KEY;
            }

            ArrayList<Song> tmp = new ArrayList<>();
            // Other columns are looked up by name on each row; idColumn is resolved once because
            // it differs between audio and playlist-member queries.
            Cursor cursor = Common.getAppContext().getContentResolver().query(sourceUri, projection, select, arg, sort);
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            // Only member-table playlist queries reach here with a PLAYLISTS id other than -1,
            // since -2 to -4 returned earlier; for them the id column is AUDIO_ID.
            if (!id.equalsIgnoreCase("-1") && category.equalsIgnoreCase("PLAYLISTS")) {
                idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            }

            if (cursor != null && cursor.moveToFirst()) {
                // Loop through the list
                do {
                    Song song = new Song(
                            cursor.getLong(idColumn),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    tmp.add(song);
                    publishProgress();

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return tmp;
        }

        /**
         * Reads all rows of FavoritesTable, ordered ascending by the SONG_SORT_ORDER_FAV column
         * (songTitle by default, or songArtist from the sort menu), publishing the growing list
         * after each row.
         */
        public ArrayList<Song> loadFavorites() {
            ArrayList<Song> tmp = new ArrayList<>();
            // A new helper is built for each load, unlike the shared MusicDatabase.getInstance
            // used in onResume.
            final MusicDatabase musicDatabaseHelper = new MusicDatabase(getContext());
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
            final SQLiteDatabase db = musicDatabaseHelper.getDatabase();
            // The order is a column name joined into the SQL text, so the preference must hold one
            // of the table's column names, as the sort menu writes.
            Cursor c = db.rawQuery("SELECT * FROM FavoritesTable ORDER BY " + sortOrder + " ASC", null);
            if (c.moveToFirst()) {
                do {
                    Song song = new Song(
                            c.getLong(c.getColumnIndex("songId")),
                            c.getString(c.getColumnIndex("songTitle")),
                            c.getString(c.getColumnIndex("songAlbum")),
                            c.getLong(c.getColumnIndex("albumId")),
                            c.getString(c.getColumnIndex("songArtist")),
                            c.getLong(c.getColumnIndex("artistId")),
                            c.getString(c.getColumnIndex("songPath")),
                            c.getInt(c.getColumnIndex("tackNo")),
                            c.getLong(c.getColumnIndex("songDuration")));
                    tmp.add(song);
                    // Each publish passes the same growing list; onProgressUpdate appends the
                    // element at songs.size(), so each row reaches songs once and in order.
                    publishProgress(tmp);
                } while (c.moveToNext());
            }
            c.close();
            return tmp;
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... data) {

            try {
                Log.d("taskissue", "event doInBackground");
                // Favorites and playlists are the only types loaded here; any other type returns
                // null, as does a failed load.
                if (type.equalsIgnoreCase(FavoriteFragment.TAG)) {
                    return loadFavorites();
                } else if (!type.equalsIgnoreCase(GenreAdapter.FROM_GENRES)
                        && type.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                    return querySongs("PLAYLISTS", param);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> result) {
            super.onPostExecute(result);
            try {
                // The adapter gets the result list and songs is then replaced by it, dropping the
                // entries added one by one during progress updates.
                adapter.setSongs(result);
                songs.clear();
                songs = result;

                Intent updateNumberTitle = new Intent();
                updateNumberTitle.setAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
                // The count is sent as a string, e.g. 12 songs give the extra "12".
                updateNumberTitle.putExtra("ACTION_UPDATE_TITLE_COUNT_ITEM", String.valueOf(result.size()));
                getContext().sendBroadcast(updateNumberTitle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends the next song not yet in songs from the published list: with songs holding 3 and
         * the list holding 5, it adds element 3. A failing update is logged and skipped.
         */
        @Override
        protected void onProgressUpdate(ArrayList<Song>... result) {
            super.onProgressUpdate(result);
            try {
                songs.add(result[0].get(songs.size()));
                adapter.setSongs(songs);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }

    /**
     * Loads every music file from MediaStore for the all-songs view, publishing only songs outside
     * folders marked hide while returning all of them, then stores the distinct parent folders in
     * preferences and broadcasts ACTION_UPDATE_SONG_PATH.
     */
    @SuppressLint("StaticFieldLeak")
    class ScanSongsTask extends AsyncTask<Void, ArrayList<Song>, ArrayList<Song>> {
        ArrayList<String> folders;

        /**
         * Clears songs on the calling thread and starts an empty folder list for this run.
         */
        ScanSongsTask() {
            songs.clear();
            folders = new ArrayList<>();
        }

        private ArrayList<Song> queryAllSongs() {
            try {
                String[] projection = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID
                };

                Uri sourceUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String sort = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY)
                        + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
                ArrayList<Song> tmp = new ArrayList<>();
                // tmp collects what the list shows; all collects every row, hidden or not, and is
                // the task's result.
                ArrayList<Song> all = new ArrayList<>();

                Cursor cursor = Common.getAppContext().getContentResolver().query(sourceUri, projection, MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''",
                        null, sort);

                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                if (cursor != null && cursor.moveToFirst()) {
                    // Loop through the list
                    do {
                        Song song = new Song(
                                cursor.getLong(idColumn),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        File file = new File(song.path);
                        String parent = file.getParent();
                        // A song is hidden when the preference value stored under its parent
                        // folder path equals hide, ignoring case; e.g. /x/y.mp3 is hidden when the
                        // value for /x is hide.
                        if (!Preferences.getInstance().getValue(parent).equalsIgnoreCase("hide")) {
                            tmp.add(song);
                            publishProgress(tmp);
                        }
                        all.add(song);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }

                // Returning all rather than tmp lets onPostExecute record hidden folders too.
                return all;
            } catch (NullPointerException npe) {
                return null;
            }
        }


        @Override
        protected ArrayList<Song> doInBackground(Void... data) {

            try {
                Log.d("taskissue", "event doInBackground");
                return queryAllSongs();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> result) {
            super.onPostExecute(result);
            // After a failed scan the list stays as the progress updates built it and no folder
            // data is written.
            if (result == null) {
                return;
            }
            try {
                // Collects distinct parent folders, compared ignoring case, in first-seen order:
                // /a/1.mp3, /A/2.mp3 and /b/3.mp3 give [/a, /b].
                for (int i = 0; i < result.size(); i++) {
                    File folder;
                    folder = new File(result.get(i).path);
                    if (folders.size() != 0) {
                        boolean checkAdd = false;
                        for (int j = 0; j < folders.size(); j++) {
                            if (folders.get(j).equalsIgnoreCase(folder.getParent())) {
                                checkAdd = false;
                                break;
                            } else {
                                checkAdd = true;
                            }
                        }
                        if (checkAdd) {
                            folders.add(folder.getParent());
                        }
                    } else {
                        folders.add(folder.getParent());
                    }
                }
                // Stores the folder count, then each folder under the key formed by appending its
                // index to NUM_SONG_PATH, so readers take the count first and read indices 0 to
                // count − 1.
                Preferences.getInstance().putInt(Preferences.PrefKey.NUM_SONG_PATH, folders.size());
                for (int j = 0; j < folders.size(); j++) {
                    Preferences.getInstance().putValue(Preferences.PrefKey.NUM_SONG_PATH + String.valueOf(j), folders.get(j));
                }
                Intent updateSongPath = new Intent();
                updateSongPath.setAction("ACTION_UPDATE_SONG_PATH");
                getContext().sendBroadcast(updateSongPath);

                // When the host activity was started with action LAUNCHER_FIST_TIME_CALL, playback
                // starts at the first scanned song, hidden ones included; the activity's intent is
                // checked on every scan that gets this far.
                Intent i = getActivity().getIntent();
                if (i != null && i.getAction() != null && i.getAction().equalsIgnoreCase("LAUNCHER_FIST_TIME_CALL")) {
                    app.getPlaybackController().playFrom(result, 0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same appending rule as in SongLoadTask: the published list only grows, and the element
         * at songs.size() is the next one not yet shown.
         */
        @Override
        protected void onProgressUpdate(ArrayList<Song>... result) {
            super.onProgressUpdate(result);
            try {
                songs.add(result[0].get(songs.size()));
                adapter.setSongs(songs);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }

    /**
     * Maps broadcast actions to list operations. Play and shuffle act on songs; UPDATE_TAG and
     * EDIT_MODE_REMOVE reload through onResume; the other EDIT_MODE_ actions act on the adapter's
     * selection; now-playing updates refresh the adapter and, without the PLAY_PAUSE extra, the
     * art.
     */
    class SongActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every tab page is alive in the pager: only the one on screen acts on edit-mode actions.
            if (!getUserVisibleHint() && intent.getAction().matches("EDIT_MODE_.*|ACTION_CHECK_ALL")) return;
            // Actions are compared ignoring case; a NullPointerException anywhere in the chain is
            // printed and the broadcast is dropped.
            try {
                if (intent.getAction().equalsIgnoreCase("ACTION_SHUFF_ALL")) {
                    try {
                        // Shuffle all stores SHUFFLE_MODE 1, while play all below leaves
                        // SHUFFLE_MODE unchanged, unlike the header and onClick play all, which
                        // reset it to 0.
                        Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                        app.getPlaybackController().playShuffled(songs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_PLAY_ALL")) {
                    try {
                        app.getPlaybackController().playFrom(songs, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (intent.getAction().equalsIgnoreCase("UPDATE_TAG")) {
                    onResume();

                } else if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.exitEditMode();
                    }

                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    boolean isCheckAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(isCheckAll);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.shareSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_TAG")) {
                    // sendBroadcast is asynchronous, so the stop request reaches this receiver
                    // only after onReceive returns; editTags, like the add and remove actions
                    // below, still sees the current selection.
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    appContext.sendBroadcast(stopIntent);
                    adapter.editTags();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // The selection is kept in pendingDelete before deleting, so a
                        // storage-access result in onActivityResult can repeat the same delete.
                        pendingDelete = adapter.getSelectedSongs();
                        MediaUris.deleteSongs(SongFragment.this, pendingDelete, SongFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    appContext.sendBroadcast(stopIntent);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    appContext.sendBroadcast(stopIntent);
                    adapter.addSelectedToPlaylist();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                    Intent stopIntent = new Intent();
                    stopIntent.setAction("ACTION_STOP_EDITMODE");
                    appContext.sendBroadcast(stopIntent);
                    // Removal needs the source id in param; without it nothing is removed, but the
                    // list still reloads.
                    if (param != null) {
                        adapter.removeSelectedFrom(param);
                    }
                    onResume();
                }  else if (intent.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                    adapter.updateNowPlaying();
                } else if (intent.getAction().equalsIgnoreCase("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI")) {
                    adapter.updateNowPlaying();
                    // A new track may bring a new album; loadAlbumArt itself skips an unchanged
                    // album.
                    loadAlbumArt();
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Receives header clicks and edit-mode changes from SongAdapter, reporting the latter to the
     * host by broadcast.
     */
    class SongItemListener implements SongAdapter.SongAdapterListener {
        @Override
        public void onHeaderClicked(ImageView sortView, TextView playAllView, TextView shuffleView) {
            // Each non-null view is acted on, so one call could open the sort popup and also start
            // playback; the popup is rebuilt on every click with the menu that fits isAllSongs and
            // highlighted before it shows.
            if (sortView != null) {
                if (!isAllSongs) {
                    sortMenu = new PopupMenu(getContext(), sortView);
                    sortMenu.getMenuInflater().inflate(R.menu.sort_song_child, sortMenu.getMenu());
                } else {
                    sortMenu = new PopupMenu(getContext(), sortView);
                    sortMenu.getMenuInflater().inflate(R.menu.sort_song, sortMenu.getMenu());
                }
                sortMenu.setOnMenuItemClickListener(sortMenuListener);
                applySortHighlight(sortMenu);
                sortMenu.show();
            }
            if (playAllView != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                    app.getPlaybackController().playFrom(songs, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (shuffleView != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    app.getPlaybackController().playShuffled(songs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Broadcasts ACTION_CLICK_ON_EDIT_MODE with the selected count and SUM_ITEM, one less than
         * the adapter's item count (41 items give 40); NEED_UPDATE_TITLE is added only when edit
         * mode was off before.
         */
        @Override
        public void onEditModeChanged(boolean wasInEditMode, int count, int selectedCount) {
            Intent updateCountItem = new Intent();
            updateCountItem.setAction("ACTION_CLICK_ON_EDIT_MODE");
            updateCountItem.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            if (!wasInEditMode) {
                updateCountItem.putExtra("NEED_UPDATE_TITLE", true);
            }
            updateCountItem.putExtra("SUM_ITEM", adapter.getItemCount() - 1);
            getContext().sendBroadcast(updateCountItem);
        }

        /**
         * Outside edit mode a selection change sends nothing; inside it only the new selected
         * count is broadcast, without SUM_ITEM or NEED_UPDATE_TITLE.
         */
        @Override
        public void onSelectionChanged(boolean isInEditMode, int selectedCount, int count, TextView title, TextView subTitle, Song song) {

            if (isInEditMode) {
                Intent updateCountItem = new Intent();
                updateCountItem.setAction("ACTION_CLICK_ON_EDIT_MODE");
                updateCountItem.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                getContext().sendBroadcast(updateCountItem);
            }

        }
    }
}
