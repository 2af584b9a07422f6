/*
 * Robolectric tests cover the edge panel: MainService's overlay windows, its songs tab and handle
 * position, the EdgeSettingFragment settings, the boot start, AppProvider and MusicVisualizerWave.
 * MainService keeps its views in static fields, and setUp nulls them by reflection and resets the
 * database so that nothing from an earlier test remains. Service starts the app requests pile up
 * in the shadow application, and runPanelStarts feeds each MainService one into a single service
 * instance. Overlay windows are counted through the shadow window manager, so the checks compare
 * counts before and after an action. Touch, seek bar and broadcast input is sent directly, and the
 * looper is idled or time passed where the result shows up later.
 */
package com.wellavik.musicplayer.music.edge;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.providercustom.AppProvider;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;
import com.wellavik.musicplayer.music.mp3.edge.setting.EdgeSettingFragment;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.services.MusicService;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static com.wellavik.musicplayer.music.TestUtil.MUSIC;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static com.wellavik.musicplayer.music.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edge panel: its overlay service, its songs tab, its handle settings, the boot start, the app's provider and the wave visualizer. */
@RunWith(RobolectricTestRunner.class)
public class EdgePanelTest {
    /**
     * The test casts to Common to reach getMusicDatabase for the saved queue and favourites.
     */
    private Common app;

    @Before
    public void setUp() {
        resetDatabase();
        // Checks such as assertNull(MainService.swipeView), and lookups through rootView, need
        // these statics cleared between tests.
        for (String field : new String[]{"swipeView", "swipeContainer", "rootView", "backgroundView", "edgeParams"}) {
            ReflectionHelpers.setStaticField(MainService.class, field, null);
        }
        MediaStoreStandIn.install(MUSIC);
        app = (Common) RuntimeEnvironment.getApplication();
    }

    private List<View> overlays() {
        // These are the views added to the window manager so far, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** The settings tab (EdgeSettingFragment) opened the first time, which stores the handle's first-run defaults. */
    private SwitchCompat panelSwitch() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so enable_tools can be found on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EdgeSettingFragment()).commitNow();
        return host.findViewById(R.id.enable_tools);
    }

    /** Runs every MainService start the app asked for through one service instance. */
    private ServiceController<MainService> runPanelStarts() {
        // The service is created once, and then every queued MainService start is run on it in
        // turn.
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        // The loop empties the queue of started services. Intents for other services are taken off
        // it and dropped, so later calls to getNextStartedService see only newer starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (MainService.class.getName().equals(intent.getComponent().getClassName())) {
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
        // Idling runs the work the starts posted, such as adding windows, before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ServiceController<MainService> panelOn() {
        // The overlay grant has to be in place before the switch flips; without it the switch
        // turns itself off and no start is queued.
        ShadowSettings.setCanDrawOverlays(true);
        panelSwitch().setChecked(true);
        return runPanelStarts();
    }

    @Test
    public void theHandleIsAddedOnlyWithTheDrawOverAppsGrant() {
        ShadowSettings.setCanDrawOverlays(false);
        SwitchCompat toggle = panelSwitch();
        toggle.setChecked(true);
        // Without the grant, the switch springs back off, the overlay settings screen is requested
        // and no service start is queued.
        assertFalse(toggle.isChecked());
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        // Even a direct start adds no handle while overlays are refused.
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        assertNull(MainService.swipeView);
        int windows = overlays().size();

        ShadowSettings.setCanDrawOverlays(true);
        toggle.setChecked(true);
        runPanelStarts();
        // With the grant, three windows are added, one of them the handle, and SERVICE_ON is
        // stored as "true".
        assertEquals(windows + 3, overlays().size());
        assertTrue(overlays().contains(MainService.swipeView));
        assertEquals(View.VISIBLE, MainService.swipeContainer.rightHandle.getVisibility());
        assertEquals("true", ThemePrefs.getString(app, "SERVICE_ON"));
    }

    @Test
    public void openingThePanelListsTheLibrarysSongsAndATapPlaysOne() throws Exception {
        panelOn();
        long now = SystemClock.uptimeMillis();
        // A 35 px sideways swipe from x=5 within 50 ms opens the panel.
        MainService.swipeContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 50, 0));
        MainService.swipeContainer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 50, 0));
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
        MainService.swipeContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 50, 0));
        // A slower swipe, 200 ms long and 40 px down as well as across, leaves the panel open.
        MainService.swipeContainer.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 40, 90, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());

        RecyclerView list = MainService.rootView.findViewById(R.id.recyclerView);
        // waitFor passes time until all four songs are in the list and row 2 has been laid out.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(2) != null));
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Morning Light", ((android.widget.TextView) row.findViewById(R.id.song_title_sv)).getText().toString());
        row.performClick();

        // Tapping a row asks for MusicService. The test builds that service from the intent to
        // check that "Morning Light" plays.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), play.getComponent().getClassName());
        MusicService music = Robolectric.buildService(MusicService.class, play).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Light", music.getCurrentSong().title);
        assertTrue(music.isPlaying());
    }

    @Test
    public void theHandlePositionSetInTheSettingsIsWhatTheServiceUses() {
        ServiceController<MainService> service = panelOn();
        // With first-run defaults, the handle sits a quarter of the way down: on a screen 1600 px
        // tall, y is 400.
        assertEquals(DisplayUtils.getScreenSize(app).y / 4, ((WindowManager.LayoutParams) MainService.swipeView.getLayoutParams()).y);

        SeekBar position = MainService.rootView.findViewById(R.id.set_position);
        position.setProgress(50);
        // setProgress does not call onStopTrackingTouch, so it is invoked by hand to make the new
        // position apply. Progress 50 gives half the real screen height.
        shadowOf(position).getOnSeekBarChangeListener().onStopTrackingTouch(position);
        int half = MainService.getRealScreenSize(app).y / 2;
        assertEquals(half, ((WindowManager.LayoutParams) MainService.swipeView.getLayoutParams()).y);

        // After destroy the handle window is removed. A new service instance, start id 2, still
        // places it at the saved height, so the position outlasts the service.
        service.destroy();
        assertFalse(overlays().contains(MainService.swipeView));
        Robolectric.buildService(MainService.class).create().startCommand(0, 2);
        assertEquals(half, ((WindowManager.LayoutParams) MainService.swipeView.getLayoutParams()).y);
    }

    @Test
    public void afterARotationThePanelWindowHoldsThePager() {
        ServiceController<MainService> service = panelOn();
        int windows = overlays().size();
        // The configuration change adds no window and leaves the pager attached directly under
        // rootView.
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(windows, overlays().size());
        assertSame(MainService.rootView, MainService.rootView.findViewById(R.id.sv_viewpager).getParent());
    }

    @Test
    public void screenOffAddsTheLockScreenViewWithTheCurrentSongOnlyWhenShowOnLockIsOn() throws Exception {
        // The saved queue and position 2 make "Morning Light" the current song that a fresh
        // MusicService restores. That song is favourited so the lock view shows the filled icon.
        app.getMusicDatabase().saveQueue(MediaLibraryUtils.getSongs("SONGS", null));
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 2);
        app.getMusicDatabase().toggleFavorite(Robolectric.buildService(MusicService.class).create().get().getCurrentSong());
        ShadowSettings.setCanDrawOverlays(true);
        SwitchCompat toggle = panelSwitch();
        toggle.setChecked(true);
        runPanelStarts();
        int windows = overlays().size();
        // With show-on-lock off, which is the case here, turning the screen off adds no window.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(windows, overlays().size());

        // The lock setting is switched on through the dialog that the settings row opens, and
        // confirmed with its positive button.
        toggle.getRootView().findViewById(R.id.lock_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.button_lock_screen)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The next screen-off adds one window at the end of the list, and its title fills in
        // later, hence both waits.
        assertTrue(waitFor(() -> overlays().size() == windows + 1));
        TextView song = overlays().get(windows).findViewById(R.id.song_lock);
        assertTrue(waitFor(() -> "Morning Light".equals(song.getText().toString())));
        ImageView favorite = overlays().get(windows).findViewById(R.id.favorite_lock);
        assertEquals(R.drawable.ic_favorite_on, shadowOf(favorite.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSettingsTabsReceiverGoesWithItsView() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EdgeSettingFragment()).commitNow();
        Intent update = new Intent("ACTION_UPDATE_SETTING_UI");
        // The receiver count is taken after the fragment is added. A recreate keeps it the same,
        // and destroying the host lowers it by one.
        int receivers = shadowOf(app).getReceiversForIntent(update).size();
        host.recreate();
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(update).size());
        host.destroy();
        assertEquals(receivers - 1, shadowOf(app).getReceiversForIntent(update).size());
    }

    @Test
    public void afterBootTheServiceStartsOnlyWhenThePanelIsOn() {
        // After each boot broadcast, two seconds of looper time run before the started-service
        // queue is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedService());

        // Only with SERVICE_ON set to "true" does a boot lead to a MainService start.
        ThemePrefs.putString(app, "SERVICE_ON", "true");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aWaveMadeInCodeDraws() {
        // The wave is drawn onto a 100x40 bitmap, and the test passes if no exception is thrown.
        new MusicVisualizerWave(app).draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theAppProviderRoundTripsARow() {
        ContentValues row = new ContentValues();
        row.put("MODULE", "edge");
        row.put("KEY", "color");
        row.put("VALUE", "red");
        assertNotNull(app.getContentResolver().insert(AppProvider.contentUri, row));
        // A second insert with the same MODULE and KEY leaves one row, which holds the newer
        // "blue".
        row.put("VALUE", "blue");
        app.getContentResolver().insert(AppProvider.contentUri, row);
        try (Cursor cursor = app.getContentResolver().query(AppProvider.contentUri, new String[]{"VALUE"},
                "MODULE = ? AND KEY = ?", new String[]{"edge", "color"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("blue", cursor.getString(0));
        }
        ContentValues value = new ContentValues();
        value.put("VALUE", "green");
        // Update and delete, matched by KEY alone, each touch one row, and the table ends up
        // empty.
        assertEquals(1, app.getContentResolver().update(AppProvider.contentUri, value, "KEY = ?", new String[]{"color"}));
        assertEquals(1, app.getContentResolver().delete(AppProvider.contentUri, "KEY = ?", new String[]{"color"}));
        try (Cursor cursor = app.getContentResolver().query(AppProvider.contentUri, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
