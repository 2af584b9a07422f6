/*
 * Robolectric tests that drive the app's playback screens against a MusicService built by hand
 * from the intent the app starts. Each test queues songs through the playback controller and
 * builds the service. It then builds an activity, taps its views and advances the main looper with
 * idle so that posted callbacks and timers run. The checks cover view text, the service's state
 * (current song, queue, playing flag, A-B points) and the Preferences that buttons write. Intents
 * a screen sends after that stay queued on the shadow application until deliverServiceIntents
 * hands them to the same ServiceController.
 */
package com.wellavik.musicplayer.music.nowplaying;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.Views.RangeSeekBar;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerEffects;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.nowPlaying.NowPlayingActivity;
import com.wellavik.musicplayer.music.mp3.services.MusicService;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.Preferences.PrefKey;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.music.oppomp3.now.NowActivity;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static com.wellavik.musicplayer.music.TestUtil.MUSIC;
import static com.wellavik.musicplayer.music.TestUtil.idle;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mini player, the full player (shuffle, repeat, sleep timer, A-B repeat) and the equalizer, on the test MP3s. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private Common app;
    // Blue Harbor, Last Call, Morning Light, Night Drive
    private ArrayList<Song> songs;
    /**
     * Controller from the latest playing call. deliverServiceIntents uses it, so it must come
     * after playing, and a later playing call replaces it.
     */
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        resetDatabase();
        // The static counter outlives a test in the same JVM. It is reset so that a timer from an
        // earlier test cannot pause playback here.
        MainService.timerSecondsLeft = 0;
        // Installed before getSongs so that the song list is built from the MUSIC files. The
        // indexes the tests pass to playing rely on the order noted on the songs field.
        MediaStoreStandIn.install(MUSIC);
        app = (Common) RuntimeEnvironment.getApplication();
        songs = MediaLibraryUtils.getSongs("SONGS", "");
    }

    /** Plays the list from index as a song list does, and runs the music service the app starts. */
    private MusicService playing(int index) {
        // playFrom only asks for the service to start. Robolectric runs no services, so the queued
        // start intent is taken and the service is built from it, created, and given
        // onStartCommand with startId 1.
        app.getPlaybackController().playFrom(songs, index);
        service = Robolectric.buildService(MusicService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Runs the tasks that are already posted so that playback has begun before the service is
        // returned.
        idle(0);
        return service.get();
    }

    /** Hands the intents the screens sent to MusicService on to the running service. */
    private void deliverServiceIntents() {
        Intent intent;
        // Drains every started-service intent. Those for other services are dropped, so a test
        // that needs one of them must read it before calling this.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MusicService.class.getName())) {
                // Same controller, so the same service instance receives the intent, with a later
                // startId than the 1 used in playing.
                service.withIntent(intent).startCommand(0, 2);
            }
        }
    }

    private static void touch(View view, float x, int action) {
        // Both timestamps are now, y is fixed at 5 and metaState is 0. The event goes through
        // dispatchTouchEvent, so the view's own touch handling sees it.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    private static void tap(View view) {
        // A down/up pair at (5, 5) reaches views that react to touches rather than to
        // performClick.
        touch(view, 5, MotionEvent.ACTION_DOWN);
        touch(view, 5, MotionEvent.ACTION_UP);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private NowActivity player() {
        // setup runs create, start and resume. idle(100) then lets the screen's first posted
        // updates fill in the song.
        NowActivity activity = Robolectric.buildActivity(NowActivity.class).setup().get();
        idle(100);
        return activity;
    }

    private void chooseOverflowItem(NowActivity activity, int itemId) {
        // The icon's click shows a PopupMenu. The item's listener is called directly with the
        // chosen id, so the menu is never laid out.
        activity.findViewById(R.id.now_playing_overflow_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle(0);
    }

    @Test
    public void miniPlayerFollowsATrackChange() {
        MusicService music = playing(0);
        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        idle(200);
        // The mini player is the fragment tagged bottom_fragment.
        View bar = main.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView();
        assertEquals("Blue Harbor", text(bar, R.id.title_text));
        assertEquals("The Tides", text(bar, R.id.artist_text));
        tap(bar.findViewById(R.id.main_next));
        idle(200);
        assertEquals("Last Call", music.getCurrentSong().title);
        assertEquals("Last Call", text(bar, R.id.title_text));
        tap(bar.findViewById(R.id.main_playpause));
        idle(200);
        // No deliverServiceIntents here: the pause reaches the service after a plain idle.
        assertFalse(music.isPlaying());
    }

    @Test
    public void miniPlayerShowsTheSavedQueueSongWhileTheServiceIsDown() throws InterruptedException {
        // The saved queue is songs 2 and 3 (Morning Light, Night Drive). Position 1 therefore
        // names Night Drive, with no service running.
        ArrayList<Song> saved = new ArrayList<>(songs.subList(2, 4));
        app.getMusicDatabase().saveQueue(saved);
        Preferences.getInstance().putInt(PrefKey.CURRENT_SONG_POSITION, 1);
        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        View bar = main.getSupportFragmentManager().findFragmentByTag("bottom_fragment").getView();
        // Polls up to 50 times, about 1 s of real sleep plus 2.5 s of looper time, and stops once
        // the title matches. The real sleep gives work off the main looper time to finish, and
        // idle runs whatever it posts back.
        for (int i = 0; i < 50 && !"Night Drive".equals(text(bar, R.id.title_text)); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertEquals("Night Drive", text(bar, R.id.title_text));
        assertEquals("Ana Vale", text(bar, R.id.artist_text));
        // the now-playing screen's bar shows the saved queue as well
        View nowBar = Robolectric.buildActivity(NowPlayingActivity.class).setup().get().findViewById(R.id.now_playing_bottom_bar);
        // The now-playing bar starts hidden and should turn visible once the saved queue is
        // loaded. The same polling is used.
        for (int i = 0; i < 50 && nowBar.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertEquals(View.VISIBLE, nowBar.getVisibility());
    }

    @Test
    public void playerFollowsATrackChangeWithinAnAlbum() {
        // Index 2 is Morning Light, so next leads to Night Drive, whose artist Ana Vale must
        // replace the old subtitle.
        MusicService music = playing(2);
        NowActivity activity = player();
        View screen = activity.getWindow().getDecorView();
        assertEquals("Morning Light", text(screen, R.id.song_name));
        tap(activity.findViewById(R.id.nextButton));
        idle(100);
        assertEquals("Night Drive", music.getCurrentSong().title);
        assertEquals("Night Drive", text(screen, R.id.song_name));
        assertEquals("Ana Vale", text(screen, R.id.sub_name));
    }

    @Test
    public void playerFollowsATrackChangeToAnotherAlbumWithItsFavouriteState() throws InterruptedException {
        // Toggled before playback so that song 0 starts as a favourite and the next song, Last
        // Call, shows the off drawable.
        app.getMusicDatabase().toggleFavorite(songs.get(0));
        playing(0);
        NowActivity activity = player();
        ImageView favourite = activity.findViewById(R.id.favorite_song);
        assertEquals(R.drawable.favorite_on, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        // Lets the first background fade run before tapping next. The next wait then catches the
        // fade that the track change queues with the main background showing.
        waitForBackgroundToggle(activity, false);
        tap(activity.findViewById(R.id.nextButton));
        waitForBackgroundToggle(activity, true);
        assertEquals("Last Call", text(activity.getWindow().getDecorView(), R.id.song_name));
        assertEquals(R.drawable.favorite_off, shadowOf(favourite.getDrawable()).getCreatedFromResId());
    }

    /** Waits until the blurred background's fade is queued with the main background showing (or not), then runs it. */
    private static void waitForBackgroundToggle(NowActivity activity, boolean main) throws InterruptedException {
        // Reads the private showingMainBackground flag, for up to 50 rounds of a 20 ms sleep plus
        // idle(50). The final idle(50) runs the fade once the flag matches.
        for (int i = 0; i < 50 && ReflectionHelpers.<Boolean>getField(activity, "showingMainBackground") != main; i++) {
            Thread.sleep(20);
            idle(50);
        }
        idle(50);
    }

    @Test
    public void repeatLeavesAStoredAbRepeatWhileTheServiceIsDown() {
        // Mode 3 is the value the A-B test ends in. With no service running, one repeat click must
        // bring it to 0 rather than advance past it.
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 3);
        player().findViewById(R.id.repeatButton).performClick();
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0));
    }

    @Test
    public void leavingThePlayerStopsItsProgressLoop() {
        playing(0);
        ActivityController<NowActivity> player = Robolectric.buildActivity(NowActivity.class).setup();
        idle(100);
        // progressUpdater is posted on the activity's private handler while the screen is up.
        // After destroy none may remain, or the loop would keep running for a dead screen.
        Handler handler = ReflectionHelpers.getField(player.get(), "handler");
        assertTrue(handler.hasCallbacks(player.get().progressUpdater));
        player.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(player.get().progressUpdater));
    }

    @Test
    public void visualizerWaveShowsWhilePlayingAndFadesAfterPause() {
        MusicService music = playing(0);
        NowActivity activity = player();
        View wave = activity.findViewById(R.id.wave_visua_wave);
        idle(1000);
        assertEquals(View.VISIBLE, wave.getVisibility());
        tap(activity.findViewById(R.id.playPauseButton));
        // The pause tap only sends a service intent; delivering it makes the service actually
        // pause before the fade is checked.
        deliverServiceIntents();
        idle(1500);
        assertFalse(music.isPlaying());
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 48, Bitmap.Config.ARGB_8888));
        // The wave's fade advances as it is drawn, so it is drawn on an offscreen 480x48 bitmap.
        // It must reach GONE within 12 frames.
        for (int frame = 0; frame < 12 && wave.getVisibility() == View.VISIBLE; frame++) {
            wave.draw(canvas);
        }
        assertEquals(View.GONE, wave.getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsChangeTheServiceModes() {
        MusicService music = playing(1);
        NowActivity activity = player();
        assertEquals("Last Call", text(activity.getWindow().getDecorView(), R.id.song_name));
        View shuffle = activity.findViewById(R.id.shuffleButton);
        // Turning shuffle on keeps the current song first: index 0, still Last Call. Turning it
        // off restores the original queue and index 1.
        shuffle.performClick();
        assertEquals(1, Preferences.getInstance().getInt(PrefKey.SHUFFLE_MODE, 0));
        assertEquals(0, music.getCurrentSongIndex());
        assertEquals("Last Call", music.getCurrentSong().title);
        shuffle.performClick();
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.SHUFFLE_MODE, 0));
        assertEquals(songs, music.getQueue());
        assertEquals(1, music.getCurrentSongIndex());

        View repeat = activity.findViewById(R.id.repeatButton);
        // Two clicks from the stored 0 must give 2, which the assertion labels repeat one.
        repeat.performClick();
        repeat.performClick();
        assertEquals("repeat one", 2, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0));
        // Idling past the whole track: with repeat one the song restarts instead of moving on, and
        // it keeps playing.
        idle(music.getMediaPlayer().getDuration() + 100);
        assertEquals("Last Call", music.getCurrentSong().title);
        assertTrue(music.isPlaying());
        // A third click from 2 gives 0. Idling past the rest of the track then advances from index
        // 1 to Morning Light.
        repeat.performClick();
        assertEquals("repeat off", 0, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0));
        idle(music.getMediaPlayer().getDuration() - music.getMediaPlayer().getCurrentPosition() + 100);
        assertEquals("Morning Light", music.getCurrentSong().title);
    }

    @Test
    public void sleepTimerPausesPlaybackAtZero() {
        // Repeat one keeps the same song going while the minute passes, so only the timer can stop
        // playback.
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 2);
        MusicService music = playing(0);
        NowActivity activity = player();
        tap(activity.findViewById(R.id.now_sleep));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_set_time_sleep)).setProgress(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent timer = shadowOf(app).getNextStartedService();
        while (timer != null && !"SET_TIME_PAUSE".equals(timer.getAction())) timer = shadowOf(app).getNextStartedService();
        assertEquals(60, timer.getIntExtra("INTENT_SET_TIME", 0));
        // At 59 s playback is still on, and the last 1000 ms reaches zero and pauses it with the
        // timer toast.
        idle(59000);
        assertTrue(music.isPlaying());
        idle(1000);
        assertFalse(music.isPlaying());
        assertEquals(app.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void abRepeatLoopsBetweenItsPoints() {
        // Index 3 is Night Drive. The duration is read from the service's player, whose position
        // the loop below tracks.
        MusicService music = playing(3);
        int duration = music.getMediaPlayer().getDuration();
        NowActivity activity = player();
        chooseOverflowItem(activity, R.id.custom_repeat);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("repeatCustomDialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // Picks the A-B option and sets number_time_repeat to 20 before the points are dragged.
        dialog.findViewById(R.id.rp_ab_layout).performClick();
        ((TextView) dialog.findViewById(R.id.number_time_repeat)).setText("20");
        RangeSeekBar<?> range = findRangeSeekBar(dialog.getWindow().getDecorView());
        // The bar is given a real 1000x100 size so that drags map to values. Dragging from x=0 to
        // 250 moves the low thumb, and from 1000 to 600 moves the high one.
        range.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        range.layout(0, 0, 1000, 100);
        drag(range, 0, 0.25f);
        drag(range, 1000, 0.6f);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        deliverServiceIntents();
        assertEquals(3, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, 0));
        int a = music.getRepeatStart(), b = music.getRepeatEnd();
        // The asserted window, A above 20% and B below about 66.7% of the duration, is wider than
        // the 25% and 60% the thumbs were dragged to.
        assertTrue("A " + a + " B " + b + " of " + duration, a > duration / 5 && a < b && b < duration * 2 / 3);
        boolean looped = false;
        int last = music.getMediaPlayer().getCurrentPosition();
        // Simulates three track lengths in 50 ms steps. The position must stay between A and B
        // plus 150 ms of slack, and a backwards step counts as a loop.
        for (int t = 0; t < 3 * duration; t += 50) {
            idle(50);
            int position = music.getMediaPlayer().getCurrentPosition();
            assertTrue("at " + position, position >= a && position <= b + 150);
            looped |= position < last;
            last = position;
        }
        assertTrue(looped);
        assertEquals("Night Drive", music.getCurrentSong().title);
        assertTrue(music.isPlaying());
    }

    private static RangeSeekBar<?> findRangeSeekBar(View view) {
        if (view instanceof RangeSeekBar) return (RangeSeekBar<?>) view;
        // Depth-first search that returns the first RangeSeekBar found, or null when the tree has
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RangeSeekBar<?> found = findRangeSeekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void drag(View bar, float fromX, float toFraction) {
        touch(bar, fromX, MotionEvent.ACTION_DOWN);
        // MOVE and UP land at the same x, toFraction of the laid-out width, so the thumb ends
        // there.
        touch(bar, toFraction * bar.getWidth(), MotionEvent.ACTION_MOVE);
        touch(bar, toFraction * bar.getWidth(), MotionEvent.ACTION_UP);
    }

    @Test
    public void customRepeatWithNoPlaybackOnlySaysToStartPlayback() {
        // No playing call, so there is no playback: the dialog must not be added and only the
        // toast appears.
        NowActivity activity = player();
        chooseOverflowItem(activity, R.id.custom_repeat);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("repeatCustomDialog"));
        assertEquals(app.getString(R.string.start_playback_to_activate_ab_repeat), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void equalizerBandLevelReachesTheEffectOnTheServiceSession() {
        MusicService music = playing(0);
        NowActivity activity = player();
        tap(activity.findViewById(R.id.now_eq));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), intent.getComponent().getClassName());
        EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        LinearLayout bands = (LinearLayout) eq.findViewById(R.id.eq_bands);
        // Child 1 of eq_bands is taken as band 0's slider. Its maximum progress must set band 0 to
        // the top of the band level range.
        SeekBar firstBand = (SeekBar) bands.getChildAt(1);
        firstBand.setProgress(firstBand.getMax());
        // The screen's effects are those of the service's session: asking for them again gives the same ones.
        EqualizerEffects effects = ReflectionHelpers.getStaticField(EqualizerActivity.class, "effects");
        assertSame(effects, EqualizerActivity.getEffects(app, music.getMediaPlayer().getAudioSessionId()));
        Equalizer equalizer = effects.getEqualizer();
        assertEquals(equalizer.getBandLevelRange()[1], equalizer.getBandLevel((short) 0));
    }

    @Test
    public void savedEqualizerIsOnTheSessionOfANewMusicService() {
        // The settings are saved and the static effects cleared before the service starts, so the
        // effects on its session must come from these saved values.
        app.getSharedPreferences("equalizer", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).putInt("bass", 600).commit();
        ReflectionHelpers.setStaticField(EqualizerActivity.class, "effects", null);
        MusicService music = playing(0);
        EqualizerEffects effects = ReflectionHelpers.getStaticField(EqualizerActivity.class, "effects");
        assertSame(effects, EqualizerActivity.getEffects(app, music.getMediaPlayer().getAudioSessionId()));
        assertTrue(effects.getBassBoost().getEnabled());
        assertEquals(600, effects.getBassBoost().getRoundedStrength());
    }

    @Test
    public void equalizerScreenActsOnTheEffectsOfAMusicServiceStartedAgainWhileItIsOpen() {
        playing(0);
        EqualizerActivity eq = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        // The session dies while the equalizer screen is open. The bass slider must then act on
        // the effects of the new service's session.
        service.destroy();
        MusicService music = playing(1);
        ((SeekBar) eq.findViewById(R.id.eq_bass)).setProgress(700);
        assertEquals(700, EqualizerActivity.getEffects(app, music.getMediaPlayer().getAudioSessionId()).getBassBoost().getRoundedStrength());
    }
}
