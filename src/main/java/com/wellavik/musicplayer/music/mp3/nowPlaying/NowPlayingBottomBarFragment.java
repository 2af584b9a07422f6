/*
 * Runs the now-playing bottom bar: a horizontally snapping list of the queue, a play/pause button,
 * a seek bar with elapsed-time text and a wave visualizer. updateUi is the central refresh and
 * runs on resume and on the UPDATE_NOW_PLAYING_UI broadcast. When app.isInitialized() it reads the
 * live queue and player from the music service. Otherwise a background task loads the saved queue,
 * song index and seek position from the database and Preferences. progressUpdater ticks once a
 * second on the shared handler, and the seek listener suspends it while the thumb is dragged. When
 * a fling on the list comes to rest, the first visible song starts playing. onCreateView must run
 * first because it assigns every view, app and handler.
 */
package com.wellavik.musicplayer.music.mp3.nowPlaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.adapter.NowPlayingBarAdapter;
import com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

import java.util.ArrayList;

public class NowPlayingBottomBarFragment extends Fragment {
    private RecyclerView playlistRecycler;
    private FloatingActionButton playPauseFab;
    private TextView durationText;
    private SeekBar seekBar;
    private Animation showAnimation;
    private Handler handler;
    private View bottomBarView;
    /**
     * Holds the saved queue, which updateUi's background task fills only when the service is not
     * initialized. The scroll listener passes it to playFrom in that same state, so it is null
     * until the task has run.
     */
    private ArrayList<Song> songList;
    private NowPlayingBarAdapter playlistAdapter;
    private Common app;
    private MusicVisualizerWave visualizer;

    /**
     * Callback when the SeekBar progress is being changed manually (i.e via touch).
     * Will set this as the current progress of mediaPlayer and the duration.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // Fires on every progress change, including setProgress calls made in code. It only resets
        // the max to the player's duration; the elapsed text is updated by the callers.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (app.isInitialized()) {
                try {
                    seekBar.setMax(app.getMusicService().getMediaPlayer().getDuration());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            /*
             * On touch start we need to stop the handler and not update the progress. To avoid any conflicts
             */
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // With a live service the player seeks and the one-second ticks restart. Otherwise the
            // position is stored, so updateUi's background task can restore it as seekProgress
            // later, and only the label changes.
            int progress = seekBar.getProgress();
            if (app.isInitialized()) {
                app.getMusicService().getMediaPlayer().seekTo(progress);
                handler.post(progressUpdater);
            } else {
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, progress);
                durationText.setText(Common.formatTime(NowPlayingBottomBarFragment.this.seekBar.getProgress()));
            }
        }
    };

    /**
     * The runnable instance that update progess for every second
     * Every item update the progress will post this update again with delay of 1 second to handler
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                // The updater reschedules itself 1000 ms later only while the player is playing.
                // Ticks therefore stop on pause until setupSeekBar posts them again.
                seekBar.setProgress(app.getMusicService().getMediaPlayer().getCurrentPosition());
                durationText.setText(Common.formatTime(seekBar.getProgress()));
                if (app.isInitialized()) {
                    if (app.getMusicService().getMediaPlayer().isPlaying())
                        handler.postDelayed(progressUpdater, 1000);
                    else
                        handler.removeCallbacks(progressUpdater);
                } else {
                    handler.removeCallbacks(progressUpdater);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A PLAY_PAUSE extra only swaps the button icon and the visualizer state. An intent
            // with neither PLAY_PAUSE nor AUDIO_ID triggers a full refresh, and one carrying
            // AUDIO_ID alone is ignored.
            if (intent.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                if (app.isInitialized()) {
                    if (app.getMusicService().getMediaPlayer().isPlaying()) {
                        playPauseFab.setImageResource(R.drawable.pause_fab);

                        visualizer.resume();
                    } else {

                        playPauseFab.setImageResource(R.drawable.play_fab);


                        visualizer.fadeOut();

                    }
                }
            } else if (!intent.hasExtra("AUDIO_ID")) {
                updateUi();
            }
        }
    };

    /**
     * Toggles playback, then sets up the seek bar again from the player. Only a
     * NullPointerException is caught, for example when the service or player is not available, and
     * in that case the icon is reset to play.
     */
    private void handleFabClick(View view) {
        //changes the state
        app.getPlaybackController().togglePlayPause();
        //Change the duration as well
        try {
            setupSeekBar(app.getMusicService().getMediaPlayer().getDuration());
        } catch (NullPointerException e) {
            e.printStackTrace();
            playPauseFab.setImageResource(R.drawable.play_fab);
        }
    }

    /**
     * Updates the ui. Sets the current song information view
     */
    private void updateUi() {
        // The visualizer is turned off only when EFFECT_ENABLE equals "false", ignoring case. A
        // COLOR_EFFECT_INT of -1993 selects R.color.color51 instead of the stored color.
        if (!ThemePrefs.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {

            if (ThemePrefs.getInt(getContext(), "COLOR_EFFECT_INT") != -1993) {

                visualizer.setColor(ThemePrefs.getInt(getContext(), "COLOR_EFFECT_INT"));
            } else
                visualizer.setColor(getResources().getColor(R.color.color51));
            visualizer.setVisibility(View.VISIBLE);
        } else {

            visualizer.setVisibility(View.GONE);
        }

        if (app.isInitialized()) {
            // In the live branch, the queue and the play state both come from the music service.
            playlistAdapter.updateData(app.getMusicService().getQueue());

            if (app.isInitialized()) {
                if (app.getMusicService().getMediaPlayer().isPlaying()) {
                    playPauseFab.setImageResource(R.drawable.pause_fab);

                    if (!ThemePrefs.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {


                        if (ThemePrefs.getInt(getContext(), "COLOR_EFFECT_INT") != -1993) {

                            visualizer.setColor(ThemePrefs.getInt(getContext(), "COLOR_EFFECT_INT"));
                        } else visualizer.setColor(getResources().getColor(R.color.color51));


                        visualizer.resume();


                    } else {

                        visualizer.fadeOut();
                    }
                } else {
                    playPauseFab.setImageResource(R.drawable.play_fab);


                    visualizer.fadeOut();


                }
            }
            // The bar slides in only on the change from GONE, so repeated refreshes do not replay
            // the animation.
            if (bottomBarView.getVisibility() == View.GONE) {
                bottomBarView.setVisibility(View.VISIBLE);
                bottomBarView.startAnimation(showAnimation);
            }


            try {
                // Besides setting the range and position, setupSeekBar schedules the next progress
                // tick.
                setupSeekBar(app.getMusicService().getMediaPlayer().getDuration());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Keeps the playing song in view in the horizontal list.
            playlistRecycler.scrollToPosition(app.getMusicService().getCurrentSongIndex());
        } else {
            playPauseFab.setImageResource(R.drawable.play_fab);
            visualizer.fadeOut();
            try {
                // When the service is not initialized, reading the database and Preferences
                // happens off the main thread. The views are touched only in onPostExecute, which
                // runs on the main thread.
                new AsyncTask<Void, Void, Void>() {
                    int songPosition, seekProgress;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        songList = app.getMusicDatabase().getSavedQueue();
                        songPosition = Preferences.getInstance()
                                .getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                        seekProgress = Preferences.getInstance()
                                .getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // An empty saved queue keeps the bar hidden; a saved queue shows it. The
                        // max comes from SONG_TOTAL_SEEK_DURATION and defaults to 0 when unset.
                        if (songList.size() > 0) {
                            bottomBarView.setVisibility(View.VISIBLE);
                            playlistAdapter.updateData(songList);
                            seekBar.setMax(Preferences.getInstance()
                                    .getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0));
                            seekBar.setProgress(seekProgress);
                            playlistRecycler.scrollToPosition(songPosition);
                            durationText.setText(Common.formatTime(seekBar.getProgress()));
                        } else bottomBarView.setVisibility(View.GONE);

                    }
                }.execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs a live player. It sets the range to songDuration and the progress to the player's
     * current position, then schedules the first tick one second later and shows the elapsed time.
     */
    private void setupSeekBar(int songDuration) {
        seekBar.setMax(songDuration);
        seekBar.setProgress(app.getMusicService().getMediaPlayer().getCurrentPosition());
        handler.postDelayed(progressUpdater, 1000);
        durationText.setText(Common.formatTime(seekBar.getProgress()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is unregistered in onStop, so this refresh also picks up any changes
        // broadcast while the fragment was stopped.
        updateUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes pending progress ticks. updateUi in onResume() posts them again.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // visualizer is null only if onCreateView has not assigned it.
        if (visualizer != null)
            visualizer.fadeOut();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bottomBarView = inflater.inflate(R.layout.fragment_bottom_bar, container, false);

        // Every later member depends on app, the Application object cast to Common.
        app = (Common) getActivity().getApplicationContext();


        // The bar starts hidden, and updateUi shows it once a live queue or a non-empty saved
        // queue exists.
        bottomBarView.setVisibility(View.GONE);


        visualizer = bottomBarView.findViewById(R.id.wave_visua);

        // Uses the same EFFECT_ENABLE and colour rule as updateUi. When the effect is disabled,
        // the layout's own visibility stays in place until updateUi runs.
        if (!ThemePrefs.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {


            if (ThemePrefs.getInt(getContext(), "COLOR_EFFECT_INT") != -1993) {
                visualizer.setColor(ThemePrefs.getInt(getContext(), "COLOR_EFFECT_INT"));
            } else visualizer.setColor(getResources().getColor(R.color.color51));


            visualizer.setVisibility(View.VISIBLE);
        }

        playlistRecycler = bottomBarView.findViewById(R.id.recycler_view);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        playlistAdapter = new NowPlayingBarAdapter(this, getContext());

        playlistRecycler.setAdapter(playlistAdapter);
        new LinearSnapHelper().attachToRecyclerView(playlistRecycler); //snaps the recyclerView


        durationText = bottomBarView.findViewById(R.id.duration_text);
        durationText.setTypeface(FontUtils.getTypeface(Common.getAppContext(), "Futura-Bold-Font"));
        seekBar = bottomBarView.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        try {
            // A transparent thumb shows progress without a visible handle. If loading the drawable
            // fails, the error is only logged.
            seekBar.setThumb(ContextCompat.getDrawable(Common.getAppContext(), R.drawable.transparent_drawable));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // new Handler() binds to the thread running onCreateView, the main thread, so
        // progressUpdater's view updates run there.
        handler = new Handler();
        playPauseFab = bottomBarView.findViewById(R.id.fab);
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        playPauseFab.setOnClickListener(view -> handleFabClick(view));
        playlistRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only once scrolling has settled. With the snap helper, the first visible
                // item counts as the chosen song. Example: the current index is 2 and a fling
                // settles with item 5 first, so newSongPos is 5, which differs from 2; the stored
                // seek position is reset to 0 and song 5 plays.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int newSongPos = ((LinearLayoutManager) playlistRecycler.getLayoutManager()).findFirstVisibleItemPosition();
                    int previousPosition;
                    if (app.isInitialized()) {
                        previousPosition = app.getMusicService().getCurrentSongIndex();
                    } else {
                        previousPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                    }

                    // A value of -1 means no item is visible. A live service plays from its own
                    // queue; otherwise songList and the index go to the playback controller.
                    // Settling on the current song changes nothing.
                    if (newSongPos != -1) {
                        if (app.isInitialized() && newSongPos != previousPosition) {
                            Preferences.getInstance()
                                    .putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                            app.getMusicService().playSongAt(newSongPos);
                        } else if (previousPosition != newSongPos) {
                            Preferences.getInstance()
                                    .putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                            app.getPlaybackController().playFrom(songList, newSongPos);
                        }
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return bottomBarView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Listens only for UPDATE_NOW_PLAYING_UI. onStop() unregisters this same receiver instance, so
        // the two calls must stay paired.
        getActivity().registerReceiver(playbackReceiver, new IntentFilter("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(playbackReceiver);
    }
}
