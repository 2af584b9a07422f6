/*
 * Robolectric tests of the start path and the main screen: the splash screen's permission handling
 * and library scan, its handoff to SSmusicActivity, the tab strip and pager staying in step, the
 * saved last page, and the main menu's entries. Every test runs on a 400dp by 900dp screen with
 * MUSIC installed through MediaStoreStandIn and a reset database. mainScreen builds
 * SSmusicActivity and passes one second so its pages finish loading before the tests touch them.
 * Queued work runs through passTime, waitFor or main-looper idling, and started activities are
 * read from the application's shadow.
 */
package com.wellavik.musicplayer.music.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.activities.SplashActivity;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import static com.wellavik.musicplayer.music.TestUtil.MUSIC;
import static com.wellavik.musicplayer.music.TestUtil.passTime;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static com.wellavik.musicplayer.music.TestUtil.texts;
import static com.wellavik.musicplayer.music.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed screen size keeps the tab strip's width, and so which tabs are on screen and which is
 * centred, the same on each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install(MUSIC);
        resetDatabase();
    }

    /**
     * It builds SSmusicActivity and passes 1000 ms so its pages and tab strip are populated before
     * it is returned.
     */
    private SSmusicActivity mainScreen() throws InterruptedException {
        SSmusicActivity activity = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        passTime(1000);
        return activity;
    }

    @Test
    public void splashScansTheMusicFolderAndOpensTheMainScreenWithItsTracks() throws Exception {
        // Both storage permissions are granted first, so the splash screen skips its request and
        // goes straight to scanning.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity does not consume the Intent, so the getNextStartedActivity call
        // below still returns it.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SSmusicActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.main_all_viewpager);
        // The main screen opens on page 2, whose fragment lists the tracks.
        assertEquals(2, pager.getCurrentItem());
        View tracks = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
        // The test waits for one title to appear before checking all four, because the list fills
        // in after the scan's data loads.
        assertTrue(waitFor(() -> texts(tracks, false).contains("Night Drive")));
        for (String title : new String[]{"Blue Harbor", "Last Call", "Morning Light", "Night Drive"}) {
            assertTrue(title, texts(tracks, false).contains(title));
        }
    }

    @Test
    public void aFailedLibraryScanStillOpensTheMainScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Dropping ArtistTable makes the library scan fail. The splash screen must still start
        // SSmusicActivity and finish.
        MusicDatabase.getInstance(app).getDatabase().execSQL("DROP TABLE ArtistTable");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(SSmusicActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedPermissionShowsItsDialogAndNoClosesTheApp() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // With nothing granted, the splash screen requests permissions, and READ_EXTERNAL_STORAGE
        // comes first.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Both permissions are reported as denied under request code 33, which brings up the
        // explanation dialog.
        splash.onRequestPermissionsResult(33, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The negative button of that dialog finishes the splash screen.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tabStripAndPagerStayInStepAndTheLastPageIsRestored() throws Exception {
        ActivityController<SSmusicActivity> controller = Robolectric.buildActivity(SSmusicActivity.class).setup();
        passTime(1000);
        SSmusicActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.main_all_viewpager);
        RecyclerView strip = main.findViewById(R.id.main_tab_trip);

        // Strip position 3 is the albums tab. A down and up event 50 ms apart at the same point
        // make one tap.
        View albumsTab = strip.findViewHolderForAdapterPosition(3).itemView;
        long now = SystemClock.uptimeMillis();
        albumsTab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        albumsTab.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        passTime(1000);
        assertEquals(3, pager.getCurrentItem());

        pager.setCurrentItem(5);
        passTime(1000);
        // It finds the strip child whose centre, (left + right) / 2, lies nearest the strip's
        // centre. For example, with a strip 1000 pixels wide, a child spanning 450 to 550 has
        // centre 500 and distance 0, so it wins. After the pager moves to page 5, that child must
        // be tab 5.
        View center = strip.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            if (Math.abs((child.getLeft() + child.getRight()) / 2 - strip.getWidth() / 2)
                    < Math.abs((center.getLeft() + center.getRight()) / 2 - strip.getWidth() / 2)) center = child;
        }
        assertEquals(5, strip.getChildAdapterPosition(center));

        // Running the activity through to destroy saves the page. The default of 2 in getInt shows
        // that 5 was actually written, and a new main screen must open on page 5.
        controller.pause().stop().destroy();
        assertEquals(5, Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 2));
        assertEquals(5, ((ViewPager) mainScreen().findViewById(R.id.main_all_viewpager)).getCurrentItem());
    }

    @Test
    public void aTapOnTheEndTabsTitlesFromTracksShowsSettingsAndFavourites() throws Exception {
        SSmusicActivity main = mainScreen();
        ViewPager pager = main.findViewById(R.id.main_all_viewpager);
        RecyclerView strip = main.findViewById(R.id.main_tab_trip);
        // For each end tab, 7 then 0, the pager is first reset to page 2. The strip is scrolled
        // one full width toward that end so the end tab's view exists, and that view is tapped;
        // the pager must then follow.
        for (int tab : new int[]{7, 0}) {
            pager.setCurrentItem(2);
            passTime(1000);
            strip.scrollBy(tab == 0 ? -strip.getWidth() : strip.getWidth(), 0);
            View title = strip.findViewHolderForAdapterPosition(tab).itemView;
            long now = SystemClock.uptimeMillis();
            title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            title.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            passTime(1000);
            assertEquals(tab, pager.getCurrentItem());
        }
    }

    @Test
    public void eachMenuEntryReachesItsTarget() throws Exception {
        SSmusicActivity main = mainScreen();
        ViewPager pager = main.findViewById(R.id.main_all_viewpager);

        // menu_main is clicked again before each entry so that the newest dialog is the menu the
        // entry is found in.
        main.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_eq).performClick();
        assertEquals(EqualizerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_setting).performClick();
        // The settings entry does not start an activity; it switches the pager to page 7.
        assertEquals(7, pager.getCurrentItem());

        main.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_policy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        main.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_feedback).performClick();
        android.support.v7.app.AlertDialog feedback = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        feedback.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The feedback dialog's positive button starts a chooser that wraps an ACTION_SEND Intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        main.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_remove_ads).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The edit entry is checked on page 2, where it must show title_container_edit after 500
        // ms.
        pager.setCurrentItem(2);
        main.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_edit).performClick();
        passTime(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.title_container_edit).getVisibility());
    }
}
