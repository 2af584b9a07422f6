/*
 * Lets the user pick songs from the device library and add them to a MediaStore playlist, or to
 * favorites when the intent extra holds -2. onCreate builds the toolbar and list, then loadSongs
 * reads the library on an io thread and hands it to SongSelectAdapter on the main thread. Typing
 * in the search view replaces what the adapter shows with SongLoader results. On every resume a
 * blurred copy of the relevant album art is built in an AsyncTask, and toggleBackground alternates
 * two stacked image views so the new art fades over the old. The OK menu item stores the adapter's
 * selected songs and finishes the activity.
 */
package com.wellavik.musicplayer.music.mp3.playList;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.edge.model.BitmapBlur;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.songCutter.Ringdroid.SongLoader;
import com.wellavik.musicplayer.music.mp3.songCutter.Views.FastScroller;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;

public class AddSongToPlayList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    final int uiVisibilityFlags = 2320;
    private LinearLayout emptyView;
    private Handler handler;
    /**
     * Which background view is targeted next; it starts true, so the first toggleBackground call
     * goes to the sub view, and each call flips it.
     */
    private boolean showingMain = true;
    private Toolbar toolbar;
    /**
     * Collects the Rx subscription made in loadSongs.
     */
    private CompositeDisposable disposables;
    private RecyclerView recyclerView;
    private SongSelectAdapter adapter;
    private FastScroller fastScroller;
    /**
     * Backing list owned by this activity; onSongsLoaded clears and refills this same instance
     * rather than replacing the reference.
     */
    private ArrayList<Song> songs;
    private SearchView searchView;
    /**
     * mainBackground sits under subBackground: the sub view fades in over main, and fades out to
     * reveal main once main holds the newer art.
     */
    private ImageView mainBackground;
    private ImageView subBackground;
    private Common app;
    /**
     * Playlist ID
     */
    long playlistId;
    // true until the first background has been shown
    private boolean firstBackgroundLoad = true;
    private Song currentSong;
    /**
     * Queue read from the database when the playback service is not initialized, used with the
     * saved position to find the song whose art to show.
     */
    private ArrayList<Song> queue;
    /**
     * Latest blurred art, written by a blur task's onPostExecute and read by both show runnables;
     * null makes them paint the solid color instead.
     */
    private Bitmap albumArt;
    /**
     * The album id of the last art requested. It starts at 0.
     */
    private long lastAlbumId;
    private void onNavigationClick(View view) {
        onBackPressed();
    }


    /**
     * Runs the library query on the io scheduler and delivers on the main thread, where the
     * adapter may be touched; onError does nothing, so a failed load leaves the current list as it
     * was.
     */
    private void loadSongs() {
        disposables.add(Observable.fromCallable(() -> loadSongsFromCache())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Song>>() {
                    @Override
                    public void onNext(ArrayList<Song> songs) {
                        onSongsLoaded(songs);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Static, so the callable run on the io thread reads no activity state.
     */
    private static ArrayList<Song> loadSongsFromCache() {
        return MediaLibraryUtils.getSongs("SONGS", "");
    }
    private void onSongsLoaded(ArrayList<Song> songs) {
        this.songs.clear();
        this.songs.addAll(songs);
        // Hands the adapter the same list instance that songs refers to.
        adapter.setSongs(this.songs);
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke runs a new search and swaps the adapter's list; songs is not modified, so
        // only the display changes.
        ArrayList<Song> foundSongs = SongLoader.searchSongs(newText);
        adapter.setSongs(foundSongs);
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    private void updateBackground() {
        if (this.app.isInitialized()) {
            currentSong = app.getMusicService().getCurrentSong();
            if (currentSong != null) {
                // An unchanged album starts no task here, so resuming on the same album keeps the
                // current background and does not toggle.
                if (lastAlbumId != currentSong.albumId) {
                    lastAlbumId = currentSong.albumId;

                    new AsyncTask<Void, Void, Bitmap>() {

                        int blurRadius = 3;
                        float scale = 0.04f;

                        @Override
                        protected Bitmap doInBackground(Void... params) {

                            Uri albumUri = MediaUris.getAlbumArtUri((currentSong.albumId));
                            // An IOException while loading the art yields null, so onPostExecute
                            // still toggles and the targeted view gets the solid color.
                            try {
                                Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumUri);
                                Bitmap blurredBitmap = BitmapBlur.blur(originalBitmap, scale, blurRadius);

                                return blurredBitmap;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }

                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            albumArt = result;
                            toggleBackground();


                        }

                    }.execute();
                }
            }
        } else {

            try {

                new AsyncTask<Void, Void, Bitmap>() {
                    int blurRadius = 3;
                    float scale = 0.04f;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {

                            // Position defaults to 0 when no value was saved. Any failure in this
                            // block, such as an empty queue or a position past its end, is caught
                            // and yields null.
                            queue = app.getMusicDatabase().getSavedQueue();

                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // In this branch the album comparison runs on the worker thread, and a
                            // matching album still returns null, so the toggle that follows shows
                            // the solid color.
                            if (lastAlbumId != queue.get(position).albumId) {
                                lastAlbumId = queue.get(position).albumId;
                                Uri albumUri = MediaUris.getAlbumArtUri((queue.get(position).albumId));

                                Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumUri);
                                Bitmap blurredBitmap = BitmapBlur.blur(originalBitmap, scale, blurRadius);
                                return blurredBitmap;
                            } else
                                return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        albumArt = result;
                        toggleBackground();


                    }

                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }




    }


    /**
     * For null art the sub view gets the solid theme color and fades in. On the first load with
     * art, the image is shown at once and the method returns before the fade. Otherwise the new
     * art replaces the old image and fades in over main.
     */
    Runnable showSubBackground = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstBackgroundLoad = false;
                subBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                if (firstBackgroundLoad) {
                    firstBackgroundLoad = false;
                    subBackground.setImageBitmap(albumArt);
                    subBackground.setVisibility(View.VISIBLE);

                    return;
                } else {
                    subBackground.clearColorFilter();
                    subBackground.setImageBitmap(albumArt);
                }
            }
            subBackground.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            subBackground.startAnimation(anim);

        }
    };
    /**
     * Puts the new art, or the solid color when it is null, into the main view, then fades the sub
     * view out and hides it when the animation ends, which reveals main.
     */
    Runnable showMainBackground = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstBackgroundLoad = false;
                mainBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);


                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                subBackground.startAnimation(anim);

            } else {
                mainBackground.clearColorFilter();

                mainBackground.setImageBitmap(albumArt);
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                try {
                    subBackground.startAnimation(anim);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };


    /**
     * Alternates the target: calls 1, 3, 5… post showSubBackground and calls 2, 4… post
     * showMainBackground. removeCallbacks drops a not-yet-run post of the same runnable, so at
     * most one of each is pending.
     */
    public void toggleBackground() {
        if (showingMain) {
            showingMain = false;
            handler.removeCallbacks(showSubBackground);
            handler.post(showSubBackground);
        } else {
            showingMain = true;
            handler.removeCallbacks(showMainBackground);
            handler.post(showMainBackground);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the system bars; the bottom margin set at the end of
        // onCreate offsets the list for this.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);

        // Must come before the findViewById calls below, which return views from this layout.
        setContentView(R.layout.add_song_layout);

        app = ((Common) getApplicationContext());

        handler = new Handler();


        mainBackground = findViewById(R.id.bg_main);
        subBackground = findViewById(R.id.bg_sub);

        // Missing extra gives 0; -2 selects favorites in onOptionsItemSelected.
        playlistId = getIntent().getLongExtra("ID_PLAYLIST", 0L);

        songs = new ArrayList<>();
        disposables = new CompositeDisposable();
        this.toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        this.setSupportActionBar(this.toolbar);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle("Choose songs");
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);

        AddSongToPlayList list = this;
        this.toolbar.setNavigationOnClickListener(view -> list.onNavigationClick(view));


        this.recyclerView = findViewById(R.id.recycler_view);
        this.fastScroller = findViewById(R.id.fast_scroller);
        this.emptyView = findViewById(R.id.empty_view);
        this.fastScroller.setRecyclerView(this.recyclerView);
        // The adapter receives the playlist id and collects selectedSongs, which the OK item
        // reads.
        this.adapter = new SongSelectAdapter(playlistId, this.getApplicationContext());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        this.recyclerView.setAdapter(this.adapter);

        // Without storage permission no load runs: the list and fast scroller are hidden and the
        // empty view is shown instead.
        if (SongLoader.hasStoragePermission(this, false)) {
            loadSongs();
        } else {
            this.fastScroller.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        }



        // Pads the list by the navigation bar height so its last rows are not drawn under that
        // bar.
        int bottomMargin = DisplayUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.recyclerView.getLayoutParams();
        params.setMargins(0, 0, 0, bottomMargin);
        this.recyclerView.setLayoutParams(params);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.add_song_options, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        this.searchView = (SearchView) searchItem.getActionView();
        // Search field starts expanded but without focus; every change is routed to
        // onQueryTextChange.
        this.searchView.setIconifiedByDefault(false);
        this.searchView.setIconified(false);
        this.searchView.clearFocus();
        this.searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_ok) {
            // -2 sends the selection to favorites in MusicDatabase; any other id, including the
            // default 0, goes to MediaUris.addToPlaylist. The activity finishes in both cases.
            if (playlistId == -2L) {
                MusicDatabase.getInstance(getApplicationContext()).addFavoriteSongs(adapter.selectedSongs);
            } else {
                MediaUris.addToPlaylist(this.getApplicationContext(), playlistId, this.adapter.selectedSongs);
            }
            finish();
            return true;
        }
        // Other items, such as home, fall through for default handling.
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the background each time the screen returns to the front, for example after
        // the current song has changed.
        updateBackground();
    }
}
