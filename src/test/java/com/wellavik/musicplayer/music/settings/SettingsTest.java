/*
 * Robolectric tests that drive the settings screens and the main screens by clicks, dialogs and
 * menus, then check the preferences written and the activity started. setUp gives every test the
 * same start: MUSIC installed through MediaStoreStandIn and a reset database. settingsPage taps a
 * header of SettingActivity and checks the started Intent, which each test then passes to
 * Robolectric to build that page. laidOut and rows give lists a fixed size so their rows exist
 * before they are clicked or read. Queued work is run with passTime or by idling the main looper
 * before each assertion.
 */
package com.wellavik.musicplayer.music.settings;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.activities.SplashActivity;
import com.wellavik.musicplayer.music.mp3.album.AlbumFragment;
import com.wellavik.musicplayer.music.mp3.artist.ArtistFragment;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.edge.setting.EdgeSettingFragment;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.folder.DirectoryFragment;
import com.wellavik.musicplayer.music.mp3.genre.GenreFragment;
import com.wellavik.musicplayer.music.mp3.launcherActivity.MainActivity;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistFragment;
import com.wellavik.musicplayer.music.mp3.setting.SettingActivity;
import com.wellavik.musicplayer.music.mp3.setting.SettingsAppearanceFragment;
import com.wellavik.musicplayer.music.mp3.setting.SettingsMusicLibraryFragment;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RecordActivity;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RingdroidSelectActivity;
import com.wellavik.musicplayer.music.mp3.songs.SongFragment;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.ItemTouchAdapter;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.music.oppomp3.scanMusic.ScanMusicLibrary;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import static com.wellavik.musicplayer.music.TestUtil.MUSIC;
import static com.wellavik.musicplayer.music.TestUtil.passTime;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static com.wellavik.musicplayer.music.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Taken from Robolectric in setUp; used for preferences, string resources and, through its
     * shadow, for reading activities started outside a single activity.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaStoreStandIn.install(MUSIC);
        resetDatabase();
    }

    /**
     * Measuring with 0, 0 and laying out at 480 by 1600 makes the list create its row views,
     * without which performItemClick and findViewHolderForAdapterPosition find nothing. It returns
     * the same view so a call can be chained.
     */
    private static <T extends View> T laidOut(T list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Taps a header of the settings screen and returns the page it starts. */
    private Intent settingsPage(int header, Class<?> expected) {
        // A fresh SettingActivity is built on each call, so headers are counted from the top of an
        // unscrolled list: 0 opens SettingsMusicLibraryFragment, 1 SettingsAppearanceFragment and
        // 3 MainActivity in the tests below.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(laidOut(settings.getListView())).performItemClick(header);
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(expected.getName(), page.getComponent().getClassName());
        return page;
    }

    /**
     * It lays the list out the same way as laidOut, then reads the queue_song_title text of each
     * adapter position. Every row must fit inside the 1600-pixel height; a row that is not laid
     * out has no view holder and the lookup fails.
     */
    private static String[] rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.queue_song_title)).getText().toString();
        }
        return titles;
    }

    /**
     * It scans the toolbar's children from index 0 and returns the first ImageButton, the button
     * the drawer test clicks to open the drawer.
     */
    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; ; i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
    }

    @Test
    public void mainScreenSettingsPageRowOpensTheSettingsScreen() throws Exception {
        // The colour mode is written before the activity is built so it is in effect when its
        // views are first styled. The comment below calls mode 2 the day theme.
        ThemePrefs.putInt(app, "THEME_COLOR_MODE", 2);
        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_all_viewpager)).setCurrentItem(7);
        passTime(500);
        // in the day theme the row's label is coloured as the other rows' labels are
        TextView label = (TextView) ((ViewGroup) main.findViewById(R.id.setting_layout)).getChildAt(1);
        // The library row's label is the reference colour. In each row layout the label is child
        // 1, while for the two switches the label is child 0 of the switch's parent.
        TextView scan = (TextView) ((ViewGroup) main.findViewById(R.id.lib_layout)).getChildAt(1);
        assertEquals(scan.getCurrentTextColor(), label.getCurrentTextColor());
        for (int row : new int[]{R.id.lock_layout, R.id.problem_layout}) {
            assertEquals(scan.getCurrentTextColor(), ((TextView) ((ViewGroup) main.findViewById(row)).getChildAt(1)).getCurrentTextColor());
        }
        for (int toggle : new int[]{R.id.enable_tools, R.id.noti_btn_switch}) {
            assertEquals(scan.getCurrentTextColor(), ((TextView) ((ViewGroup) main.findViewById(toggle).getParent()).getChildAt(0)).getCurrentTextColor());
        }
        main.findViewById(R.id.setting_layout).performClick();
        // The start is read from the application's shadow, where this click's Intent is recorded.
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanFrequencyChangeResetsTheLaunchCountAndRebuildRestartsFromTheLauncher() {
        // Both values are set to the opposite of what the test expects later: the frequency change
        // must bring the count from 7 to 0, and the rebuild must set FIRST_LAUNCH back to true.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, false);
        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, 7);
        Intent page = settingsPage(0, SettingsMusicLibraryFragment.class);
        SettingsMusicLibraryFragment library = Robolectric.buildActivity(SettingsMusicLibraryFragment.class, page).setup().get();
        ListView list = laidOut(library.getListView());

        // Row 0 opens the scan-frequency dialog. Choice 2 is stored as "10" under
        // preference_key_scan_frequency.
        shadowOf(list).performItemClick(0);
        android.app.AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choices).clickOnItem(2);
        // the framework's own dismiss after the pick does not reach Robolectric's dialog
        choices.dismiss();
        // Idling runs the work the pick posted to the main thread before the stored values are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10", PreferenceManager.getDefaultSharedPreferences(app).getString("preference_key_scan_frequency", null));
        assertEquals(0, Preferences.getInstance().getInt(Preferences.PrefKey.LAUNCH_COUNT, -1));
        assertTrue(MediaLibraryUtils.shouldScanOnLaunch());

        // Row 1 rebuilds the library: it starts SplashActivity in a new task, finishes this page
        // and sets FIRST_LAUNCH to true.
        shadowOf(list).performItemClick(1);
        Intent restart = shadowOf(library).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(library.isFinishing());
        assertTrue(Preferences.getInstance().getBoolean(Preferences.PrefKey.FIRST_LAUNCH, false));
    }

    @Test
    public void tabOrderIsSavedAndReadBack() {
        // The order is saved before the page opens, so the dialog has to read it back from
        // storage.
        MediaLibraryUtils.saveTitles(new String[]{"EDGE", "SONGS", "ALBUMS"});
        Intent page = settingsPage(1, SettingsAppearanceFragment.class);
        SettingsAppearanceFragment appearance = Robolectric.buildActivity(SettingsAppearanceFragment.class, page).setup().get();
        ListView list = laidOut(appearance.getListView());

        // Row 1 shows the TAB_ORDER DialogFragment. The looper is idled so the fragment
        // transaction commits before findFragmentByTag looks it up.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) appearance.getFragmentManager().findFragmentByTag("TAB_ORDER");
        RecyclerView tabs = dialog.getDialog().findViewById(R.id.recycler_view);
        assertEquals("EDGE SONGS ALBUMS", String.join(" ", rows(tabs)));
        // dragging EDGE down two rows moves it one row at a time
        ((ItemTouchAdapter) tabs.getAdapter()).onItemMove(0, 1);
        ((ItemTouchAdapter) tabs.getAdapter()).onItemMove(1, 2);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button saves the new order and dismisses the dialog; isAdded being false
        // shows it is gone.
        assertFalse(dialog.isAdded());

        // Reopening the dialog reads the saved order back. Trace of the two moves: EDGE SONGS
        // ALBUMS becomes SONGS EDGE ALBUMS, then SONGS ALBUMS EDGE.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) appearance.getFragmentManager().findFragmentByTag("TAB_ORDER");
        assertEquals("SONGS ALBUMS EDGE", String.join(" ", rows(dialog.getDialog().findViewById(R.id.recycler_view))));
    }

    @Test
    public void rescanScreenRebuildsTheLibraryAndShowsItsProgress() throws Exception {
        // Building the activity starts the scan itself. waitFor polls until the status text equals
        // scan_done formatted with the total of 7.
        ScanMusicLibrary scan = Robolectric.buildActivity(ScanMusicLibrary.class).setup().get();
        TextView status = scan.findViewById(R.id.scan_status);
        // 4 songs and 3 genres
        String done = app.getString(R.string.scan_done, 7);
        waitFor(() -> done.contentEquals(status.getText()));
        assertEquals(done, status.getText().toString());
        // The progress bar ends on that same count of 7.
        assertEquals(7, ((android.widget.ProgressBar) scan.findViewById(R.id.scan_progress)).getProgress());
        assertEquals(2, MusicDatabase.getInstance(app).getDatabase().rawQuery("SELECT * FROM ArtistTable", null).getCount());
        // The default passed here is true, so false can only come from the scan writing the flag.
        assertFalse(Preferences.getInstance().getBoolean(Preferences.PrefKey.FIRST_LAUNCH, true));
    }

    @Test
    public void drawerScreenShowsEachTabWithItsMenuAndItsDrawerOpensTheSettingsCutterAndRecorder() throws Exception {
        // Header 3 opens MainActivity. Mode 3 is written before the activity is built, and the
        // comment further down calls it the night theme.
        Intent page = settingsPage(3, MainActivity.class);
        ThemePrefs.putInt(app, "THEME_COLOR_MODE", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, page).setup().get();
        passTime(500);
        Class<?>[] pages = {EdgeSettingFragment.class, SongFragment.class, AlbumFragment.class, ArtistFragment.class,
                PlaylistFragment.class, GenreFragment.class, DirectoryFragment.class};
        // For each page index, the page is selected, the menu rebuilt and time passed so the
        // fragment creates its view. Each page must be the class listed at its index, have a view
        // and show item_search. The tab title is the failure message.
        for (int i = 0; i < pages.length; i++) {
            main.viewPager.setCurrentItem(i);
            main.invalidateOptionsMenu();
            passTime(200);
            assertEquals(pages[i], main.pagerAdapter.getItem(i).getClass());
            assertNotNull(main.pagerAdapter.getItem(i).getView());
            Menu menu = shadowOf(main).getOptionsMenu();
            assertNotNull(main.pagerAdapter.getTabTitle(i), menu.findItem(R.id.item_search));
        }
        // back in a folder below the root goes up one folder and keeps the screen
        DirectoryFragment folders = (DirectoryFragment) main.pagerAdapter.getItem(6);
        // The path the folder page is on; after back it must be that path's parent as given by
        // File.getParent.
        String folder = folders.getCurrentPath();
        main.onBackPressed();
        assertEquals(new File(folder).getParent(), folders.getCurrentPath());
        assertFalse(main.isFinishing());
        main.viewPager.setCurrentItem(2);
        // in the night theme the songs' titles are light on the dark page
        RecyclerView songs = laidOut((RecyclerView) main.pagerAdapter.getItem(1).getView().findViewById(R.id.recyclerView));
        TextView title = songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.listViewTitleText);
        // Luminance above 0.5 means the title colour is on the light half of the scale.
        assertTrue(Color.luminance(title.getCurrentTextColor()) > 0.5);
        // With page 2 selected the rebuilt menu has album_sort_year. Clicking it must store
        // "minyear" as ALBUM_SORT_ORDER and leave that item checked.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.album_sort_year);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("minyear", Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, ""));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.album_sort_year).isChecked());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The two arrays are matched by index: each drawer entry must start the screen at the same
        // position.
        int[] entries = {R.id.nav_library, R.id.nav_setting_appearance, R.id.nav_song_cutter, R.id.nav_record};
        Class<?>[] screens = {SettingsMusicLibraryFragment.class, SettingsAppearanceFragment.class,
                RingdroidSelectActivity.class, RecordActivity.class};
        for (int i = 0; i < entries.length; i++) {
            navigationButton(toolbar).performClick();
            // Forty 20-millisecond steps give 800 ms of looper time. computeScroll is called by
            // hand each step so the drawer's slide advances until it reports open.
            for (int frame = 0; frame < 40; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                drawer.computeScroll();
            }
            assertTrue(drawer.isDrawerOpen(Gravity.START));
            nav.getMenu().performIdentifierAction(entries[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // Closing without animation leaves the drawer shut at once, so the next pass opens it
            // from the closed state.
            drawer.closeDrawer(Gravity.START, false);
        }
    }
}
