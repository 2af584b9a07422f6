/*
 * Plays the queue through a MediaPlayer that is created in onCreate. On creation it loads the
 * saved queue from the database and the saved index from Preferences, then registers itself with
 * Common. Every track change goes through startSong: reset, synchronous prepare, optional seek,
 * saving the position and queue, starting with an optional fade-in, and posting a foreground
 * notification. onCompletion picks the next step from REPEAT_MODE. Mode 1 wraps the queue, mode 2
 * replays the song, and mode 3 jumps back to the A point. Fades and A-B polling are Runnables on a
 * main-thread Handler that reschedule themselves every 100 ms. The UI learns of changes through an
 * UPDATE_ACTION broadcast whose boolean extra names the change, plus a refresh broadcast to
 * QueueWidgetProvider.
 */
package com.wellavik.musicplayer.music.mp3.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.appWidget.QueueWidgetProvider;
import com.wellavik.musicplayer.music.mp3.broadcastReceivers.HeadsetNotificationBroadcast;
import com.wellavik.musicplayer.music.mp3.broadcastReceivers.HeadsetPlugReceiver;
import com.wellavik.musicplayer.music.mp3.broadcastReceivers.NotificationBroadcastReceiver;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.Preferences.PrefKey;
import com.wellavik.musicplayer.music.oppomp3.now.NowActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the queue through one MediaPlayer, so its audio session id stays the same for the
 * equalizer and the visualizers. The queue and index are saved on every track change, the seek
 * time when the service goes down.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

    public interface ServiceCallback {
        void onServiceConnected(MusicService service);
    }

    /**
     * Action of every UI broadcast sent by sendUpdate. The receiver tells which change happened by
     * the name of the boolean extra.
     */
    private static final String UPDATE_ACTION = "com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI";
    private Common app;
    private MediaPlayer mediaPlayer;
    private ArrayList<Song> queue = new ArrayList<>();
    // The queue before shuffling, restored by disableShuffle
    private ArrayList<Song> unshuffledQueue;
    private ArrayList<ServiceCallback> callbacks = new ArrayList<>();
    /**
     * This is -1 after setQueue until a song is started. A value restored from Preferences may lie
     * outside the queue, which is why getCurrentSong checks the range.
     */
    private int currentIndex;
    /**
     * True only between a successful prepare and the next reset or release. It guards calls such
     * as isPlaying, seekTo and getCurrentPosition that need a prepared player.
     */
    private boolean prepared;
    /**
     * The A-B bounds are in milliseconds. repeatsDone is the counter used by countRepeat. It is
     * reset by ACTION_REPEAT, TURNOFF_LOOP, cancelAbRepeat and when the limit is reached.
     */
    private int repeatStart, repeatEnd, repeatsDone;
    /**
     * Current fade level, from 0 to 1. It is shared by both fade tasks and set by startPlayer.
     */
    private float volume = 1f;
    private Handler handler;
    private HeadsetPlugReceiver headsetPlugReceiver;

    /**
     * Raises the volume by 0.1 every 100 ms, so a fade from 0 takes about a second. Math.min
     * clamps float rounding so the last step lands exactly on 1 and the task stops.
     */
    private Runnable fadeInTask = new Runnable() {
        @Override
        public void run() {
            volume = Math.min(1f, volume + 0.1f);
            mediaPlayer.setVolume(volume, volume);
            if (volume < 1f) handler.postDelayed(this, 100);
        }
    };

    /**
     * Lowers the volume by 0.1 every 100 ms and pauses once it reaches 0. Math.max makes sure the
     * loop ends even if float steps stop just above zero.
     */
    private Runnable fadeOutTask = new Runnable() {
        @Override
        public void run() {
            volume = Math.max(0f, volume - 0.1f);
            mediaPlayer.setVolume(volume, volume);
            if (volume > 0f) {
                handler.postDelayed(this, 100);
            } else {
                pausePlayer();
            }
        }
    };

    // Loops playback back to A while A-B repeat is on
    private Runnable abRepeatTask = new Runnable() {
        @Override
        public void run() {
            // Once the mode leaves 3, the task returns without posting itself again, which ends
            // the polling.
            if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0) != 3) return;
            // Because of the 100 ms poll, playback can run up to about that far past B before it
            // jumps back.
            if (isPlaying() && mediaPlayer.getCurrentPosition() >= repeatEnd) {
                // When countRepeat returns false it has already set the mode to 0. Playback then
                // goes on past B, and the next run stops at the mode check.
                if (countRepeat()) mediaPlayer.seekTo(repeatStart);
            }
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = (Common) getApplicationContext();
        handler = new Handler();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        try {
            // Equalizer effects are attached to this player's session id. If that fails, the error
            // is logged and playback still works.
            EqualizerActivity.getEffects(this, mediaPlayer.getAudioSessionId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no saved queue, the empty list from the field initializer is kept.
        ArrayList<Song> saved = app.getMusicDatabase().getSavedQueue();
        if (saved != null) queue = saved;
        currentIndex = Preferences.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("music-channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The plug state is a sticky broadcast that only run-time receivers get.
        headsetPlugReceiver = new HeadsetPlugReceiver();
        registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(
                new ComponentName(this, HeadsetNotificationBroadcast.class));
        // Other components, such as the queue widget, reach the service through Common, and they
        // check isInitialized first.
        app.setMusicService(this);
        app.setInitialized(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like a plain start.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            // A plain start comes from PlaybackController, which replays the action it was asked for.
            app.getPlaybackController().onServiceConnected(this);
        } else if (action.equals("ACTION_REPEAT")) {
            // Restarts counting. In A-B mode it also jumps to A if a song is loaded, and it
            // removes any pending poller before posting so only one runs.
            repeatsDone = 0;
            if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0) == 3) {
                if (prepared) mediaPlayer.seekTo(repeatStart);
                handler.removeCallbacks(abRepeatTask);
                handler.post(abRepeatTask);
            }
        } else if (action.equals("TURNOFF_LOOP")) {
            // Only the repeat counter is reset. The repeat mode itself stays as it is.
            repeatsDone = 0;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops pending fade and A-B tasks before the player is released below, so none of them
        // runs against a released player.
        handler.removeCallbacksAndMessages(null);
        if (prepared) {
            // playSongAt reads this position, so the next start of the same index resumes here.
            Preferences.getInstance().putInt(PrefKey.SONG_CURRENT_SEEK_DURATION, mediaPlayer.getCurrentPosition());
        }
        Preferences.getInstance().putInt(PrefKey.CURRENT_SONG_POSITION, currentIndex);
        app.getMusicDatabase().saveQueue(queue);
        unregisterReceiver(headsetPlugReceiver);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(
                new ComponentName(this, HeadsetNotificationBroadcast.class));
        stopForeground(true);
        // Released only after the position has been read and saved, because getCurrentPosition
        // needs a live player.
        mediaPlayer.release();
        prepared = false;
        callbacks.clear();
        app.setInitialized(false);
        sendUpdate("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE");
        super.onDestroy();
    }

    public void addCallback(ServiceCallback callback) {
        // Adding the same callback again does nothing.
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller change the playback
     * queue.
     */
    public ArrayList<Song> getQueue() {
        return queue;
    }

    public void setQueue(ArrayList<Song> songs) {
        // Copied, so later changes to the caller's list do not reach the queue.
        queue = new ArrayList<>(songs);
        unshuffledQueue = null;
        // No song of the new queue is current until playSongAt, so enableShuffle keeps none in front
        currentIndex = -1;
        app.getMusicDatabase().saveQueue(queue);
    }

    public int getCurrentSongIndex() {
        return currentIndex;
    }

    public void setCurrentSongIndex(int index) {
        currentIndex = index;
        Preferences.getInstance().putInt(PrefKey.CURRENT_SONG_POSITION, index);
    }

    public Song getCurrentSong() {
        return currentIndex >= 0 && currentIndex < queue.size() ? queue.get(currentIndex) : null;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Plays the song at index from the seek time saved while the service was down (0 otherwise).
     */
    public void playSongAt(int index) {
        // The saved seek is used up by the first successful start, because startSong resets it to
        // 0. After that, playSongAt starts from the beginning.
        int seek = Preferences.getInstance().getInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        startSong(index, seek);
    }

    private void startSong(int index, int seekMs) {
        // An out-of-range index, such as -1 after setQueue, does nothing and leaves the player as
        // it is.
        if (index < 0 || index >= queue.size()) return;
        currentIndex = index;
        Song song = queue.get(index);
        try {
            // Cleared before reset so isPlaying and the tasks do not touch the player while it is
            // being reloaded.
            prepared = false;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(song.path);
            // prepare() is synchronous and blocks the calling thread until the file can be played.
            mediaPlayer.prepare();
            prepared = true;
            if (seekMs > 0) mediaPlayer.seekTo(seekMs);
        } catch (Exception e) {
            // On failure prepared stays false and currentIndex already points at the song that
            // failed. Nothing is saved and nothing is broadcast.
            e.printStackTrace();
            return;
        }
        Preferences.getInstance().putInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        Preferences.getInstance().putInt(PrefKey.SONG_TOTAL_SEEK_DURATION, mediaPlayer.getDuration());
        Preferences.getInstance().putInt(PrefKey.CURRENT_SONG_POSITION, index);
        app.getMusicDatabase().saveQueue(queue);
        app.getMusicDatabase().addPlayedSong(song);
        startPlayer();
        // The A-B poller is restarted for the new song, with any earlier copy removed first.
        if (Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0) == 3) {
            handler.removeCallbacks(abRepeatTask);
            handler.post(abRepeatTask);
        }
        sendUpdate("JUST_UPDATE_UI");
    }

    private void startPlayer() {
        // Cancels a fade-out still in progress from an earlier pause, since it would otherwise
        // pause this new playback.
        handler.removeCallbacks(fadeOutTask);
        handler.removeCallbacks(fadeInTask);
        // With the fade effect on, playback starts silent and fadeInTask raises it to full volume.
        volume = Preferences.getInstance().getBoolean(PrefKey.FADE_VOLUME_EFFECT, false) ? 0f : 1f;
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
        if (volume < 1f) handler.post(fadeInTask);
        // Uses notification id 1, the same id that updateNotification posts under.
        startForeground(1, buildNotification());
    }

    private void pausePlayer() {
        mediaPlayer.pause();
        // Leaves the notification in place but lets it be dismissed. The rebuilt notification is
        // not ongoing because isPlaying() is now false.
        stopForeground(false);
        updateNotification();
        sendUpdate("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE");
    }

    /**
     * Resumes the loaded song, or starts the current one when nothing is loaded yet.
     */
    public void play() {
        // Nothing is loaded yet, for example on a fresh service or after a failed prepare, so the
        // current index is loaded and played.
        if (!prepared) {
            playSongAt(currentIndex);
            return;
        }
        startPlayer();
        sendUpdate("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE");
    }

    public void pause() {
        if (!isPlaying()) return;
        // With fading, fadeOutTask calls pausePlayer once the volume reaches 0, so the actual
        // pause happens about a second later.
        if (Preferences.getInstance().getBoolean(PrefKey.FADE_VOLUME_EFFECT, false)) {
            handler.removeCallbacks(fadeInTask);
            handler.post(fadeOutTask);
        } else {
            pausePlayer();
        }
    }

    public void togglePlayback() {
        if (isPlaying()) pause();
        else play();
    }

    /**
     * Pauses and takes the service down; the queue, index and seek time are saved in onDestroy.
     */
    public void stop() {
        // stopSelf leads to onDestroy, which saves the position, index and queue and then releases
        // the player.
        if (isPlaying()) mediaPlayer.pause();
        stopSelf();
    }

    public void skipNext() {
        // Wraps around: in a queue of 5, index 4 goes to 0. With an empty queue startSong(0)
        // returns at once.
        startSong(currentIndex + 1 < queue.size() ? currentIndex + 1 : 0, 0);
    }

    public void skipPrevious() {
        // From index 0, and also from -1, it goes to the last song (size - 1).
        startSong(currentIndex > 0 ? currentIndex - 1 : queue.size() - 1, 0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int mode = Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0);
        boolean last = currentIndex + 1 >= queue.size();
        // Song or A-B repeat is checked first, so mode 2 replays the song even at the end of the
        // queue. If countRepeat ends the repeat, the chain falls through to the next song or to
        // the end-of-queue branch.
        if ((mode == 2 || mode == 3) && countRepeat()) {
            mediaPlayer.seekTo(mode == 3 ? repeatStart : 0);
            mediaPlayer.start();
        } else if (!last) {
            startSong(currentIndex + 1, 0);
        } else if (mode == 1 && countRepeat()) {
            startSong(0, 0);
        } else {
            // The queue has ended. The notification stays but is no longer foreground, and the UI
            // is told that playback stopped.
            stopForeground(false);
            updateNotification();
            sendUpdate("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE");
        }
    }

    /**
     * Counts one repeat. When NEED_COUNT is on and REPEAT_COUNT repeats are done, repeat is turned
     * off and false is returned.
     */
    private boolean countRepeat() {
        if (!Preferences.getInstance().getBoolean(PrefKey.NEED_COUNT, false)) return true;
        repeatsDone++;
        // With REPEAT_COUNT 2, the first two calls return true (repeatsDone 1 and 2), and the
        // third returns false and resets the counter, so exactly two repeats happen.
        if (repeatsDone <= Preferences.getInstance().getInt(PrefKey.REPEAT_COUNT, 0)) return true;
        repeatsDone = 0;
        Preferences.getInstance().putBoolean(PrefKey.NEED_COUNT, false);
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 0);
        // Tells the now-playing screen that the repeat mode was switched off.
        sendUpdate("UP_DATE_NOWACTIVITY_UI");
        return false;
    }

    public void enableShuffle() {
        Song current = getCurrentSong();
        // The order from before the shuffle is kept for disableShuffle.
        unshuffledQueue = new ArrayList<>(queue);
        Collections.shuffle(queue);
        // The playing song moves to the front so that it stays current.
        if (current != null) {
            // remove(Object) drops the first element equal to current, and the song is then put
            // back at index 0. With no current song the index stays as it was, for example -1.
            queue.remove(current);
            queue.add(0, current);
            setCurrentSongIndex(0);
        }
        app.getMusicDatabase().saveQueue(queue);
    }

    public void disableShuffle() {
        if (unshuffledQueue == null) return;
        Song current = getCurrentSong();
        queue = unshuffledQueue;
        unshuffledQueue = null;
        // If the current song is not in the restored list, or there is none, the index falls back
        // to 0.
        setCurrentSongIndex(Math.max(0, queue.indexOf(current)));
        app.getMusicDatabase().saveQueue(queue);
    }

    public void enqueue(ArrayList<Song> songs) {
        // New songs go at the end, so currentIndex still points at the same song.
        queue.addAll(songs);
        app.getMusicDatabase().saveQueue(queue);
    }

    public void enqueue(Song song) {
        queue.add(song);
        app.getMusicDatabase().saveQueue(queue);
    }

    public void dequeue(ArrayList<Song> songs) {
        for (Song song : songs) dequeue(song);
    }

    public void dequeue(Song song) {
        // Only the first matching occurrence is removed.
        int index = queue.indexOf(song);
        if (index < 0) return;
        queue.remove(index);
        // Keeps the index on the same song. With current 5, removing index 2 makes it 4. Removing
        // the current song itself leaves the index on the song that followed it.
        if (index < currentIndex) currentIndex--;
        app.getMusicDatabase().saveQueue(queue);
    }

    public int getRepeatStart() {
        return repeatStart;
    }

    public int getRepeatEnd() {
        return repeatEnd;
    }

    /**
     * The order of the bounds is not checked. abRepeatTask compares the position only against
     * repeatEnd.
     */
    public void setRepeatRange(int startMs, int endMs) {
        repeatStart = startMs;
        repeatEnd = endMs;
    }

    /**
     * Stops the poller and clears the range and counter. REPEAT_MODE is left unchanged.
     */
    public void cancelAbRepeat() {
        handler.removeCallbacks(abRepeatTask);
        repeatStart = 0;
        repeatEnd = 0;
        repeatsDone = 0;
    }

    /**
     * This goes through pause(), so the fade-out setting applies here too.
     */
    public void onHeadsetUnplugged() {
        pause();
    }

    public void onHeadsetPlugged() {
    }

    public void updateSleepTimer() {
        // Rebuilding the notification picks up MainService.timerSecondsLeft for the subtext.
        updateNotification();
    }

    private void sendUpdate(String extra) {
        Intent intent = new Intent(UPDATE_ACTION);
        intent.putExtra(extra, true);
        sendBroadcast(intent);
        // An explicit broadcast to the widget provider, so the queue widget refreshes along with
        // the UI.
        sendBroadcast(new Intent(this, QueueWidgetProvider.class));
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
        intent.setAction(action);
        // All four share request code 0. Their different actions keep them as separate
        // PendingIntents.
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    private android.app.Notification buildNotification() {
        Song song = getCurrentSong();
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_music);
        views.setTextViewText(R.id.notification_title, song == null ? "" : song.title);
        views.setTextViewText(R.id.notification_artist, song == null ? "" : song.artist);
        // The icon shows the state at build time. The notification is rebuilt on every start and
        // pause.
        views.setImageViewResource(R.id.notification_expanded_base_play, isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
        views.setOnClickPendingIntent(R.id.notification_expanded_base_play, actionIntent("com.example.audioplayer.edgemusic.action.PAUSE"));
        views.setOnClickPendingIntent(R.id.notification_expanded_base_next, actionIntent("com.example.audioplayer.edgemusic.action.NEXT"));
        views.setOnClickPendingIntent(R.id.notification_expanded_base_previous, actionIntent("com.example.audioplayer.edgemusic.action.PREVIOUS"));
        views.setOnClickPendingIntent(R.id.notification_expanded_base_close, actionIntent("com.example.audioplayer.edgemusic.action.STOP"));
        // Ongoing only while playing, so a paused or finished notification can be swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music-channel")
                .setSmallIcon(R.drawable.noti_icon)
                .setCustomContentView(views)
                .setOngoing(isPlaying())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, NowActivity.class), 0));
        // While the sleep timer runs, its remaining time is shown as subtext.
        if (MainService.timerSecondsLeft > 0) {
            builder.setSubText(MediaUris.formatTime(this, MainService.timerSecondsLeft));
        }
        return builder.build();
    }

    private void updateNotification() {
        // With no current song, no notification is posted.
        if (getCurrentSong() == null) return;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, buildNotification());
    }
}
