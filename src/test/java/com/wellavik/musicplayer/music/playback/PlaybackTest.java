/*
 * Plays the four test songs through the app's PlaybackController and checks what MusicService does
 * with them: moving through the queue, skipping, shuffle, the repeat modes, pause and resume,
 * headset and notification intents, the queue widget, and a restart of the service. The controller
 * reaches the service with startService, and startedService takes the recorded intent, builds
 * MusicService from it and idles, so every test calls playing or startedService before it looks at
 * the service. Playback time moves only through TestUtil.idle; playPast uses it to run a song past
 * its end so the service's end-of-song handling runs.
 */
package com.wellavik.musicplayer.music.playback;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.appWidget.QueueWidgetProvider;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.playback.PlaybackController;
import com.wellavik.musicplayer.music.mp3.services.MusicService;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.Preferences.PrefKey;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;

import static com.wellavik.musicplayer.music.TestUtil.MUSIC;
import static com.wellavik.musicplayer.music.TestUtil.idle;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music service driven through PlaybackController, its receivers and its notification, on the test MP3s. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Common app;
    private PlaybackController controller;
    // Blue Harbor, Last Call, Morning Light, Night Drive (the songs screen's title order)
    private ArrayList<Song> songs;
    /**
     * Kept so a test can send further start commands to the same service or destroy it; startId
     * rises with each command so every onStartCommand gets a new id.
     */
    private ServiceController<MusicService> serviceController;
    private int startId;

    @Before
    public void setUp() {
        resetDatabase();
        MediaStoreStandIn.install(MUSIC);
        app = (Common) RuntimeEnvironment.getApplication();
        controller = app.getPlaybackController();
        // Read after MediaStoreStandIn.install, so the list comes from MUSIC in the songs screen's
        // title order.
        songs = MediaLibraryUtils.getSongs("SONGS", "");
    }

    /** Creates and starts the service the app asked for with startService. */
    private MusicService startedService() {
        // getNextStartedService takes the oldest recorded start, so each call consumes one
        // startService made by the app.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        // JUnit makes a new instance for each test, so start ids begin again at 1 in every test.
        serviceController = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, ++startId);
        idle(0);
        return serviceController.get();
    }

    private MusicService playing(int index) {
        controller.playFrom(songs, index);
        return startedService();
    }

    private static void playPast(MusicService service, int extraMs) {
        // Advances by the time left in the song plus extraMs; for example, with a duration of 3000
        // and a position of 1200, extraMs 50 gives idle(1850), 50 ms past the end.
        MediaPlayer player = service.getMediaPlayer();
        idle(player.getDuration() - player.getCurrentPosition() + extraMs);
    }

    private String current(MusicService service) {
        return service.getCurrentSong().title;
    }

    @Test
    public void playFromListStartsServiceAndPlaysQueueOnToItsEnd() {
        assertEquals(4, songs.size());
        // Index 2 of the title-ordered list is Morning Light.
        MusicService service = playing(2);
        assertEquals("Morning Light", current(service));
        assertTrue(service.isPlaying());
        // The shadow's data source object keeps the path in a field named dataSource, read by
        // reflection to check the player was given this song's file.
        assertEquals(songs.get(2).path, ReflectionHelpers.getField(shadowOf(service.getMediaPlayer()).getDataSource(), "dataSource"));
        assertTrue(service.getMediaPlayer().getDuration() > 0);
        // The first broadcast the app sent must be the now-playing UI update, carrying
        // JUST_UPDATE_UI.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI", update.getAction());
        assertTrue(update.hasExtra("JUST_UPDATE_UI"));
        // Morning Light ends and the queue moves on to Night Drive; Night Drive is the last song,
        // so when it ends it stays current and playback stops.
        playPast(service, 50);
        assertEquals("Night Drive", current(service));
        assertTrue(service.isPlaying());
        playPast(service, 50);
        assertEquals("Night Drive", current(service));
        assertFalse(service.isPlaying());
        ArrayList<Song> recent = app.getMusicDatabase().getRecentlyPlayed();
        // Only the two songs that actually played are in recently played.
        assertEquals(2, recent.size());
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        // Starting at Blue Harbor, index 0: previous wraps to Night Drive, index 3; next wraps
        // back to index 0; next gives Last Call; previous returns to Blue Harbor.
        MusicService service = playing(0);
        controller.skipPrevious();
        assertEquals("Night Drive", current(service));
        controller.skipNext();
        assertEquals("Blue Harbor", current(service));
        controller.skipNext();
        assertEquals("Last Call", current(service));
        controller.skipPrevious();
        assertEquals("Blue Harbor", current(service));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleKeepsPlayingSongAndUnshuffleRestoresOrder() {
        MusicService service = playing(0);
        HashSet<String> firstSongs = new HashSet<>();
        // Shuffled twelve times; each time the queue must hold the same four songs, play from
        // index 0 and keep playing, and the first songs are collected to show they vary.
        for (int i = 0; i < 12; i++) {
            controller.playShuffled(songs);
            assertEquals(4, service.getQueue().size());
            assertTrue(service.getQueue().containsAll(songs));
            assertEquals(0, service.getCurrentSongIndex());
            assertTrue(service.isPlaying());
            firstSongs.add(current(service));
        }
        assertEquals(1, Preferences.getInstance().getInt(PrefKey.SHUFFLE_MODE, 0));
        // Over twelve shuffles of four songs the first song must differ at least once; a shuffle
        // that always put the same song first would fail here.
        assertTrue("shuffle always starts with " + firstSongs, firstSongs.size() > 1);
        Song first = service.getCurrentSong();
        // Turning shuffle off restores the title order and keeps the song that was playing as
        // current.
        service.disableShuffle();
        assertEquals(songs, service.getQueue());
        assertEquals(first, service.getCurrentSong());
    }

    @Test
    public void repeatModesAtTheEndOfASong() {
        // Starting on Night Drive, the last song, so the end of the song shows what each repeat
        // mode does at the end of the queue.
        MusicService service = playing(3);
        // REPEAT_MODE 1 is repeat all and 2 is repeat one, as the assertion messages below state.
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 1);
        playPast(service, 50);
        assertEquals("repeat all wraps to the first song", "Blue Harbor", current(service));
        assertTrue(service.isPlaying());

        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 2);
        playPast(service, 50);
        assertEquals("repeat one replays the song", "Blue Harbor", current(service));
        assertTrue(service.isPlaying());

        // The custom repeat dialog: repeat one, once more, then on to the next song with repeat off
        Preferences.getInstance().putInt(PrefKey.REPEAT_COUNT, 1);
        // ACTION_REPEAT is sent through the same service controller, so the running service
        // applies REPEAT_COUNT 1 with NEED_COUNT set: Blue Harbor plays once more, the next song
        // follows, and REPEAT_MODE is back to 0, repeat off.
        Preferences.getInstance().putBoolean(PrefKey.NEED_COUNT, true);
        serviceController.withIntent(new Intent(app, MusicService.class).setAction("ACTION_REPEAT")).startCommand(0, ++startId);
        playPast(service, 50);
        assertEquals("Blue Harbor", current(service));
        assertTrue(service.isPlaying());
        playPast(service, 50);
        assertEquals("Last Call", current(service));
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, -1));

        // A-B repeat keeps playback between A and B
        int duration = service.getMediaPlayer().getDuration();
        // Mode 3 with a range from a quarter to half of the duration; for a 4000 ms song, A is
        // 1000 and B is 2000, so every sampled position must fall in [990, 2150). Twenty steps of
        // an eighth of the duration cover two and a half song lengths without leaving the range or
        // the song.
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 3);
        service.setRepeatRange(duration / 4, duration / 2);
        serviceController.withIntent(new Intent(app, MusicService.class).setAction("ACTION_REPEAT")).startCommand(0, ++startId);
        for (int i = 0; i < 20; i++) {
            idle(duration / 8);
            int position = service.getMediaPlayer().getCurrentPosition();
            assertTrue("A-B position " + position, position >= duration / 4 - 10 && position < duration / 2 + 150);
        }
        assertEquals("Last Call", current(service));
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseAndResumeKeepThePosition() {
        MusicService service = playing(0);
        // 200 ms of play before pausing, so the position checked afterwards is at least 200.
        idle(200);
        controller.togglePlayPause();
        assertFalse(service.isPlaying());
        int position = service.getMediaPlayer().getCurrentPosition();
        assertTrue(position >= 200);
        idle(500);
        // 500 ms pass while paused, and resume must continue from the exact position stored at
        // pause, not one that moved on.
        controller.resume();
        assertTrue(service.isPlaying());
        assertEquals(position, service.getMediaPlayer().getCurrentPosition());
        assertEquals("Blue Harbor", current(service));
    }

    @Test
    public void pauseWhileTheServiceIsDownLeavesTheStartedServicePaused() {
        // Last Call is played and the service destroyed; pause then makes the controller start the
        // service again, and that service must come up on Last Call without playing.
        playing(1);
        serviceController.destroy();
        controller.pause();
        MusicService restarted = startedService();
        assertEquals("Last Call", current(restarted));
        assertFalse(restarted.isPlaying());
    }

    @Test
    public void unpluggingTheHeadsetPauses() {
        MusicService service = playing(0);
        // Headset state 1 is plugged in and leaves playback alone; state 0, unplugged, pauses.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertTrue(service.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertFalse(service.isPlaying());
    }

    @Test
    public void notificationButtonsReachTheService() {
        MusicService service = playing(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the buttons'
        // click intents can be fired as if tapped.
        FrameLayout parent = new FrameLayout(app);
        android.view.View views = notification.contentView.apply(app, parent);
        views.findViewById(R.id.notification_expanded_base_next).performClick();
        idle(0);
        assertEquals("Last Call", current(service));
        // The play button toggles, so a second tap on the song now playing pauses it.
        views.findViewById(R.id.notification_expanded_base_play).performClick();
        idle(0);
        assertFalse(service.isPlaying());
    }

    @Test
    public void theQueueWidgetShowsTheSongAndThePauseImageWhilePlaying() {
        playing(0);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Widget id 1 is bound to QueueWidgetProvider before the update broadcast, so the provider
        // has a widget to fill.
        shadowOf(widgets).bindAppWidgetId(1, new ComponentName(app, QueueWidgetProvider.class));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, QueueWidgetProvider.class));
        idle(0);
        View widget = shadowOf(widgets).getViewFor(1);
        assertEquals("Blue Harbor", ((TextView) widget.findViewById(R.id.songName5)).getText().toString());
        ImageView play = widget.findViewById(R.id.notification_expanded_base_play);
        // While playing, the play button shows music_pause, checked through the resource the
        // drawable was created from.
        assertEquals(R.drawable.music_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void queueAndPositionSurviveARestartOfTheService() {
        MusicService service = playing(1);
        idle(300);
        controller.pause();
        int position = service.getMediaPlayer().getCurrentPosition();
        // Destroying the service leaves the application uninitialized; resume must then start a
        // new service that rebuilds the saved queue of four, by path, with Last Call current at
        // the paused position, and playing.
        serviceController.destroy();
        assertFalse(app.isInitialized());

        controller.resume();
        MusicService restarted = startedService();
        assertNotEquals(service, restarted);
        assertEquals(4, restarted.getQueue().size());
        assertEquals(songs.get(3).path, restarted.getQueue().get(3).path);
        assertEquals("Last Call", current(restarted));
        assertTrue(restarted.isPlaying());
        assertEquals(position, restarted.getMediaPlayer().getCurrentPosition());
    }
}
