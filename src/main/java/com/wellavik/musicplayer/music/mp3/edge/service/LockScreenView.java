/*
 * Builds a full-screen lock view: a two-page ViewPager whose page 0 is blank and whose page 1
 * shows a clock, the date, the song, the artist and playback buttons over an album-art background.
 * Construction inflates the layout, registers updateReceiver on the application context and starts
 * a background song-info load that ends in updateNowPlaying. ClockTask refreshes the time while
 * the shared clockRunning flag is true. Swiping to page 0 asks MainService to hide the lock, then
 * returns to page 1 and clears the flag; startClock must be called to restart the clock.
 */
package com.wellavik.musicplayer.music.mp3.edge.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.DialogSoglacho.SetTimePauseDialog;
import com.wellavik.musicplayer.music.mp3.edge.model.ButtonActionBinder;
import com.wellavik.musicplayer.music.mp3.edge.model.SmoothInterpolator;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class LockScreenView extends RelativeLayout {

    private ImageView playPauseImage;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageView favoriteImage;
    View rootView;
    TextView songText;
    TextView artistText;
    TextView timeText;
    TextView dateText;
    ImageView backgroundImage;
    ViewPager viewPager;
    /**
     * Content of page 1, set by inflateSecondPage when the adapter builds position 1; the clock,
     * text and button fields below are assigned at the same time.
     */
    View lockPage;
    PageChangeListener pageListener;
    /**
     * Shared by ClockTask's background loop and the UI thread; clearing it ends the loop within
     * about one second. It starts true, so startClock does nothing until a page-0 swipe clears it.
     */
    boolean clockRunning = true;
    /**
     * FadePageTransformer drives its alpha from the page position during swipes.
     */
    ConstraintLayout bgContainer;
    SetTimePauseDialog timePauseDialog;
    private ImageView timePauseImage;
    /**
     * Application object cast to Common in initViews; it supplies the music service and the music
     * database.
     */
    private Common app;

    /**
     * Every constructor ends in initViews, so each instance registers its own updateReceiver and
     * starts its own song-info load.
     */
    public LockScreenView(Context context) {
        super(context);
        initViews();
    }

    public LockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LockScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Adds a press effect: on down, scale to 1.2 over 70 ms; on up, scale back to 1.0 over 400 ms
     * and run the view's action. Only favorite_lock and time_pause_lock have actions; other ids
     * only animate. Returning true consumes every event, so ordinary click listeners on the view
     * never fire.
     */
    private void attachTouchAnimation(final View animatedView) {
        final Interpolator interpolator = new SmoothInterpolator();
        animatedView.setOnTouchListener(new OnTouchListener() {

            private float downX;
            private float downY;
            long downTime;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        v.animate().scaleX(1.2f).scaleY(1.2f)
                                .setDuration(70)
                                .setInterpolator(interpolator);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.animate().scaleX(1.0f).scaleY(1.0f)
                                .setDuration(400)
                                .setInterpolator(interpolator);

                        switch (v.getId()) {
                            case R.id.favorite_lock:
                                try {
                                    // Toggles first, then reads the state back from the database
                                    // so the icon matches what was stored. If the service or the
                                    // current song is null, the call throws and the catch leaves
                                    // the icon unchanged.
                                    app.getMusicDatabase().toggleFavorite(app.getMusicService().getCurrentSong());
                                    boolean isLove;
                                    if (app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().songId)) {
                                        favoriteImage.setImageResource(R.drawable.ic_favorite_on);
                                        isLove = true;
                                    } else {
                                        favoriteImage.setImageResource(R.drawable.ic_favorite_off);
                                        isLove = false;
                                    }
                                    // Reports the new state to MainService as action
                                    // UPDATE_FAVORITE_UI with the boolean extra is_love, started
                                    // through the application context.
                                    Intent startIntent = new Intent(getContext(), MainService.class);
                                    startIntent.setAction("UPDATE_FAVORITE_UI");
                                    startIntent.putExtra("is_love", isLove);
                                    getContext().getApplicationContext().startService(startIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case R.id.time_pause_lock:
                                // The dialog is a view inside page 1; inflateSecondPage hides it,
                                // and this shows it in place.
                                timePauseDialog.show();
                                break;
                            default:
                                break;
                        }

                        break;

                }
                return true;
            }
        });
    }

    /**
     * Builds and wires page 1 inside mainView. The adapter calls it for position 1, and each call
     * reassigns every page-1 field and starts another ClockTask.
     */
    private void inflateSecondPage(RelativeLayout mainView) {
        // Because a root is given, inflate attaches the layout to mainView and returns mainView
        // itself. lockPage is therefore the same RelativeLayout that the adapter created.
        lockPage = inflate(getContext(),R.layout.page_lock2, mainView);

        ShimmerLayout shimmerLayout = lockPage.findViewById(R.id.shimmer_text);
        shimmerLayout.startShimmerAnimation();

        timeText = lockPage.findViewById(R.id.time_lock);
        dateText = lockPage.findViewById(R.id.date_lock);
        songText = lockPage.findViewById(R.id.song_lock);
        // Selecting a TextView is what lets marquee ellipsizing scroll long titles.
        songText.setSelected(true);
        artistText = lockPage.findViewById(R.id.artist_lock);
        artistText.setSelected(true);


        playPauseImage = lockPage.findViewById(R.id.playPauseButton);
        nextButton = lockPage.findViewById(R.id.nextButton);
        previousButton = lockPage.findViewById(R.id.previousButton);

        timePauseImage = lockPage.findViewById(R.id.time_pause_lock);
        attachTouchAnimation(timePauseImage);
        favoriteImage = lockPage.findViewById(R.id.favorite_lock);
        attachTouchAnimation(favoriteImage);
        timePauseDialog = lockPage.findViewById(R.id.set_time_dialog);
        timePauseDialog.hide();

        // Runs on the thread pool because the loop does not end while clockRunning is true; on the
        // default serial executor it would block later AsyncTasks, including loadSongInfo's
        // execute().
        new ClockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Binds the next, previous and play/pause buttons to the action names "next", "previous"
        // and "playpause", using the application context.
        ButtonActionBinder.bind(nextButton, getContext().getApplicationContext(), "next");
        ButtonActionBinder.bind(previousButton, getContext().getApplicationContext(), "previous");
        ButtonActionBinder.bind(playPauseImage, getContext().getApplicationContext(), "playpause");
    }

    private void initViews() {
        rootView = inflate(getContext(), R.layout.lockscreen_view, this);
        bgContainer = rootView.findViewById(R.id.bg_container);

        // Throws ClassCastException if the application object is not a Common.
        app = (Common) getContext().getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // updateReceiver is a field initializer, so it is already assigned when the constructor
        // calls initViews.
        getContext().getApplicationContext().registerReceiver(updateReceiver,filter);

        backgroundImage = rootView.findViewById(R.id.bg_lock);
        backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.default_background));

        viewPager = rootView.findViewById(R.id.viewpager_lock);
        viewPager.setAdapter(null);
        pageListener = new PageChangeListener();
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.setPageTransformer(false, new FadePageTransformer());
        ServicePagerAdapter servicePagerAdapter = new ServicePagerAdapter(getContext());

        // The adapter supplies exactly two pages; page 1 is built by inflateSecondPage.
        viewPager.setAdapter(servicePagerAdapter);
        // Start on the lock page; page 0 is the empty page used to unlock
        viewPager.setCurrentItem(1, true);
        // Results arrive asynchronously in updateNowPlaying. If page-1 views do not exist yet, the
        // call throws and onPostExecute only prints the error.
        loadSongInfo();

    }

    /**
     * Starts a clock only when the previous one was stopped, so repeated calls never run two loops
     * at once.
     */
    public void startClock() {
        if (!this.clockRunning) {
            new ClockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Refreshes the time and date every second while clockRunning is set
    @SuppressLint("StaticFieldLeak")
    class ClockTask extends AsyncTask<Void, Calendar, Void> {

        /**
         * onProgressUpdate reads this field rather than its argument, so it shows the time the
         * loop stored last.
         */
        Calendar now;
        DateFormat timeFormat;
        DateFormat dateFormat;

        /**
         * Sets clockRunning on the calling thread before execution begins, so a clock started
         * right after a stop does not exit at once.
         */
        ClockTask() {
            super();
            clockRunning = true;
            try {
                // 24-hour time, for example 14:05; the date shows the short weekday, day, short
                // month and year.
                timeFormat = new SimpleDateFormat("HH:mm");
                dateFormat = new SimpleDateFormat("EEE, d MMM yyyy");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                while (clockRunning) {

                    now = Calendar.getInstance();
                    publishProgress(now);
                    // A one-second sleep sets the refresh rate and the delay before a cleared flag
                    // is noticed; an interrupt ends the loop.
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Calendar... values) {
            super.onProgressUpdate(values);
            try {
                // If formatting or a view fails, both texts are cleared in the catch below.
                timeText.setText(timeFormat.format(now.getTime()));
                dateText.setText(dateFormat.format(now.getTime()));
            } catch (Exception e) {
                timeText.setText("");
                dateText.setText("");
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies one now-playing snapshot to page 1. A null song or artist keeps the previous text,
     * while an empty string is written as is.
     */
    public void updateNowPlaying(String albumUri, boolean isPlaying, String currentSong, String currentArtist, boolean isFavorite) {

        // Loads the album art into the background view; if the bitmap is null or loading fails,
        // the default background is shown instead.
        ImageLoader.getInstance().displayImage(albumUri, backgroundImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A completed load can still deliver a null bitmap, which also falls back to the
                // default background.
                if (loadedImage != null){
                    backgroundImage.setImageBitmap(loadedImage);
                } else {
                    backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.default_background));
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.default_background));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        playPauseImage.setImageResource((isPlaying) ? R.drawable.music_pause : R.drawable.music_play);
        favoriteImage.setImageResource(isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);

        if (currentSong != null) {
            songText.setText(currentSong);
            songText.setSelected(true);
        }

        if (currentArtist != null) {
            artistText.setText(currentArtist);
            artistText.setSelected(true);
        }
    }

    class ServicePagerAdapter extends PagerAdapter {

        Context context;

        public ServicePagerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Existing pages are kept when the data set changes.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_UNCHANGED;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            RelativeLayout mainView = null;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh service_pager layout is inflated for each position; page 0 keeps it empty,
            // and this empty page is the swipe target that unlocks.
            mainView = (RelativeLayout)inflater.inflate(R.layout.service_pager, container, false);
            if (position == 0) {
                container.addView(mainView);
                return mainView;
            } else {
                // lockPage is the same view as mainView here, so adding lockPage adds the page
                // that was just inflated.
                inflateSecondPage(mainView);
                container.addView(lockPage);
                return lockPage;
            }

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Both pages are RelativeLayouts, so this cast holds for each position.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Handles the now-playing update action. The JUST_UPDATE_UI extra shows the pause icon and
     * reloads song info. The PLAY_PAUSE extra sets the icon from the live player, but only once
     * the app is initialized. A NullPointerException, for example from page-1 views that do not
     * exist yet, is ignored.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if (intent.hasExtra("JUST_UPDATE_UI")) {
                    // The icon is set at once; loadSongInfo then reapplies it from the player's
                    // real state.
                    playPauseImage.setImageResource(R.drawable.music_pause);
                    loadSongInfo();
                }
                else if (intent.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                    if (app.isInitialized()) {

                        if (app.getMusicService().isPlaying()) {
                            playPauseImage.setImageResource(R.drawable.music_pause);
                        }
                        else {
                            playPauseImage.setImageResource(R.drawable.music_play);
                        }
                    }
                }
            }catch (NullPointerException ignored){

            }

        }
    };


    /**
     * position is the page's offset from the centre of the pager in page widths: 0 is centred, -1
     * is one page to the left, 1 is one page to the right.
     */
    class FadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {

            int pageWidth = page.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Keep the page in place and fade the background container
                bgContainer.setAlpha(-position);
                // Cancels the swipe motion: with a width of 1080 and a position of -0.5, the
                // translation is 540, so the page stays put while bgContainer's alpha becomes 0.5.
                page.setTranslationX(pageWidth * -position);

            } else if (position <= 1) { // (0,1]
                // Fades a page that enters from the right: at position 1 the alpha is 0.5, and at
                // 0.5 it is 1.0.
                page.setAlpha(1.5f - position);
                page.setTranslationX(0);


            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);

            }
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int i) {
            Log.d("", "");
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            Log.d("", "");
            // On page 0 ask the service to hide the lock screen, then go back to the lock page
            if(i == 0) {
                // After 500 ms, MainService receives the HIDE_LOCK action through the view's
                // context.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getContext(), MainService.class);
                        intent.setAction("HIDE_LOCK");
                        getContext().startService(intent);
                    }
                }, 500);
                // After 800 ms, which is later than the hide request, it returns to page 1,
                // restores full opacity and stops the clock. startClock must be called for the
                // time to update again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(1);
                        lockPage.setAlpha(1f);
                        clockRunning = false;
                    }
                }, 800);
            }
        }
    }


    /**
     * Collects now-playing data in the background and applies it through updateNowPlaying on the
     * UI thread. Playback counts as playing only when the app is initialized and its media player
     * is playing. The queue and position come from the live service when it is initialized;
     * otherwise they come from the saved queue and CURRENT_SONG_POSITION, which defaults to 0.
     */
    public void loadSongInfo() {
        new AsyncTask<Void, Void, Void>() {

            boolean favorite;
            boolean playing;
            // Empty defaults mean that if the try fails early, empty texts reach updateNowPlaying
            // instead of nulls; the art URI stays null and favorite stays false.
            String title = "";
            String artist = "";
            String albumArtUri;
            int position;
            ArrayList<Song> songs;

            @Override
            protected Void doInBackground(Void... voids) {

                if (app.isInitialized() && app.getMusicService().getMediaPlayer().isPlaying())
                    playing = true;
                else
                    playing = false;

                if (app.isInitialized()) {
                    songs = app.getMusicService().getQueue();
                    position = app.getMusicService().getCurrentSongIndex();
                } else {
                    songs = app.getMusicDatabase().getSavedQueue();
                    position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                }

                try {

                    // An empty queue or an out-of-range position throws here, and the catch keeps
                    // the defaults.
                    albumArtUri = MediaUris.getAlbumArtUri(songs.get(position).albumId).toString();

                    org.jaudiotagger.audio.AudioFile audio = AudioFileIO.read(new File(songs.get(position).path));
                    // Always yields a tag, so getFirst returns an empty string for a missing field
                    // instead of failing.
                    Tag tag = audio.getTagOrCreateAndSetDefault();

                    title = tag.getFirst(FieldKey.TITLE);
                    artist = tag.getFirst(FieldKey.ARTIST);

                    // Fall back to the current song's stored info when the file has no title tag
                    if (title.equalsIgnoreCase("")) {
                        // The fallback reads the service's current song, not songs.get(position).
                        title = app.getMusicService().getCurrentSong().title;
                        artist = app.getMusicService().getCurrentSong().artist;
                    }
                    // The favorite state is also checked against the service's current song.
                    favorite = app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().songId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                try {
                    // Any failure while updating the views is printed and does not propagate.
                    updateNowPlaying(albumArtUri, playing, title, artist, favorite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.execute();
    }
}
