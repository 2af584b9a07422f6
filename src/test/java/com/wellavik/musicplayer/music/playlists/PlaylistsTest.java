/*
 * Exercises the playlists tab of SSmusicActivity and the screens reached from it (the playlist
 * page ActivityCommon, the song chooser AddSongToPlayList and AddOptionActivity), plus the queue
 * sheet, checking the result in the media store's playlist rows and in MusicService's queue. The
 * app's AsyncTasks run on real pool threads, so setUp installs a counting executor and settle
 * idles the main looper until no task is running, the looper is idle and an optional condition
 * holds. Screens are switched as Android would: the current controller is paused and stopped, next
 * builds the activity the app asked for last, and the earlier screen is restarted afterwards.
 * texts and row lay the view tree out at 480 by 1600 before reading it, so RecyclerViews have
 * child rows to search.
 */
package com.wellavik.musicplayer.music.playlists;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.models.SongList;
import com.wellavik.musicplayer.music.mp3.playList.AddSongToPlayList;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistFragment;
import com.wellavik.musicplayer.music.mp3.services.MusicService;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.ItemTouchAdapter;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.music.oppomp3.bottom.AddOptionActivity;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static com.wellavik.musicplayer.music.TestUtil.MUSIC;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlists tab, its default lists, the add-to screens and the queue sheet, on the test MP3s. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private Common app;
    // Blue Harbor, Last Call, Morning Light, Night Drive
    private ArrayList<Song> songs;

    /**
     * Tasks handed to the executor that have not finished yet; static because the executor
     * override is process-wide and settle is static.
     */
    private static final AtomicInteger RUNNING = new AtomicInteger();

    @Before
    public void setUp() {
        // AsyncTasks still run on pool threads, but counted, so settle() can wait for them
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is queued, so settle cannot see zero in the gap between
            // submit and start; the finally block lowers the count even when the task throws.
            RUNNING.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
        resetDatabase();
        MediaStoreStandIn.install(MUSIC);
        app = (Common) RuntimeEnvironment.getApplication();
        // Storage access is granted for every test; the last test denies it again to reach the
        // chooser's empty view.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        songs = MediaLibraryUtils.getSongs("SONGS", "");
    }

    /** Lets the app's background tasks and posted work finish, then waits (up to 15 s) until done holds, if given. */
    private static void settle(BooleanSupplier done) {
        // Each round advances 50 ms of looper time and sleeps 10 ms of real time for the pool
        // threads. If done never holds, settle returns after 300 rounds without failing, so every
        // caller checks its own result afterwards.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (RUNNING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && (done == null || done.getAsBoolean())) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void layout(View root) {
        // Exact specs of 480 by 1600 give the same size on every run; without a measure and layout
        // pass a RecyclerView has no child rows to search.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /** The texts of the visible views with this id under root, in screen order. */
    private static List<String> texts(View root, int id) {
        // The root view is laid out, not just root, because the rows get their size from the whole
        // tree.
        layout(root.getRootView());
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden rows
        // and placeholders never show up; visiting children in order gives top-to-bottom order for
        // these vertical lists.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** The row of a list whose view with this id shows text. */
    private static View row(RecyclerView list, int id, String text) {
        // Only rows that are laid out are searched, so the wanted row has to fit in the 1600-pixel
        // height; when none matches the test fails with the missing text.
        layout(list.getRootView());
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i).findViewById(id);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private ActivityController<SSmusicActivity> openMain() {
        // Page 1 of the main pager is selected and settled so the playlists tab's lists have
        // loaded before the helpers below search them.
        ActivityController<SSmusicActivity> main = Robolectric.buildActivity(SSmusicActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.main_all_viewpager)).setCurrentItem(1);
        settle(null);
        return main;
    }

    private static PlaylistFragment playlistTab(SSmusicActivity activity) {
        // The first PlaylistFragment among the support fragments, whatever page it sits on.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylistFragment) return (PlaylistFragment) f;
        }
        throw new AssertionError("no playlist tab");
    }

    private static RecyclerView playlistList(SSmusicActivity activity) {
        return playlistTab(activity).getView().findViewById(R.id.recyclerView);
    }

    private static List<String> userPlaylists(SSmusicActivity activity) {
        return texts(playlistList(activity), R.id.listViewTitleText);
    }

    /** Starts the activity the app asked for last. */
    private <T extends Activity> ActivityController<T> next(Class<T> type) {
        // getNextStartedActivity takes the oldest recorded start, so each call consumes one
        // request and checks it names the expected class before building that activity from the
        // same intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle(null);
        return controller;
    }

    private static List<String> songTitles(ActivityCommon page) {
        return texts(page.findViewById(R.id.frame_layout), R.id.listViewTitleText);
    }

    private long playlistId(String name) {
        // Queries by exact name and returns -1 when no row matches, which the tests use to prove a
        // playlist is gone or was never made.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?", new String[]{name}, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    private static AlertDialog dialog(SSmusicActivity activity, String tag) {
        // The dialog fragment is found by the tag it was shown with, and its AlertDialog is
        // returned so tests can fill its fields and press its buttons.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void tapBottom(Activity activity, int id) {
        View button = activity.findViewById(id);
        // The bottom button must be visible and focusable in touch mode before it is clicked, so a
        // button that exists but is hidden or not yet active fails here.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isFocusableInTouchMode());
        button.performClick();
        settle(null);
    }

    @Test
    public void createAddSongsRenameRemoveOneAndDelete() {
        // the day theme, as a first launch stores it
        ThemePrefs.putInt(app, "THEME_COLOR_MODE", 2);
        ActivityController<SSmusicActivity> main = openMain();
        SSmusicActivity activity = main.get();
        // A fresh database holds no user playlists, so the list starts empty.
        assertEquals(Arrays.asList(), userPlaylists(activity));

        playlistTab(activity).getView().findViewById(R.id.add_playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = dialog(activity, "FRAGMENT_TAG");
        ((EditText) create.findViewById(R.id.edit_text_playlist)).setText("Road Trip");
        // The create dialog shown under FRAGMENT_TAG takes the name from edit_text_playlist;
        // positive saves it, and settle waits for the new row.
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> userPlaylists(activity).contains("Road Trip"));
        assertEquals(Arrays.asList("Road Trip"), userPlaylists(activity));
        TextView trip = row(playlistList(activity), R.id.listViewTitleText, "Road Trip").findViewById(R.id.listViewTitleText);
        // Luminance runs from 0 to 1, so a difference above 0.5 between the tab's background and
        // the title text means the new row is readable in the day theme.
        int background = ((ColorDrawable) playlistTab(activity).getView().findViewById(R.id.bg_round_main).getBackground()).getColor();
        assertTrue(Math.abs(Color.luminance(background) - Color.luminance(trip.getCurrentTextColor())) > 0.5);

        // Open it, choose two songs
        row(playlistList(activity), R.id.listViewTitleText, "Road Trip").performClick();
        // The main screen is paused and stopped before the page starts, as Android does when one
        // activity covers another.
        main.pause().stop();
        ActivityController<ActivityCommon> page = next(ActivityCommon.class);
        assertEquals(Arrays.asList(), songTitles(page.get()));
        page.get().findViewById(R.id.action_add).performClick();
        page.pause().stop();
        ActivityController<AddSongToPlayList> choose = next(AddSongToPlayList.class);
        RecyclerView all = choose.get().findViewById(R.id.recycler_view);
        // The chooser loads songs in the background, so settle waits for all four rows.
        settle(() -> all.getAdapter().getItemCount() == 4);
        // the rows are light on the screen's dark background
        View night = row(all, R.id.song_name, "Night Drive");
        TextView song = night.findViewById(R.id.song_name);
        assertTrue(Color.luminance(song.getCurrentTextColor()) > Color.luminance(app.getColor(R.color.main_color_ss)));
        night.performClick();
        row(all, R.id.song_name, "Morning Light").performClick();
        // The songs are picked Night Drive first, yet the page lists them as Morning Light, Night
        // Drive, in title order; restarting the page makes it load them again.
        shadowOf(choose.get()).clickMenuItem(R.id.menu_ok);
        assertTrue(choose.get().isFinishing());
        choose.pause().stop().destroy();
        page.restart().resume();
        settle(() -> songTitles(page.get()).size() == 2);
        assertEquals(Arrays.asList("Morning Light", "Night Drive"), songTitles(page.get()));

        // Remove one through the page's edit mode
        RecyclerView pageList = page.get().findViewById(R.id.frame_layout).findViewById(R.id.recyclerView);
        // A long press enters the page's edit mode with that row selected, and bot_remove then
        // drops it from the playlist.
        row(pageList, R.id.listViewTitleText, "Morning Light").performLongClick();
        settle(null);
        tapBottom(page.get(), R.id.bot_remove);
        settle(() -> songTitles(page.get()).size() == 1);
        assertEquals(Arrays.asList("Night Drive"), songTitles(page.get()));
        page.pause().stop().destroy();
        // Back on the main screen, restarted as Android would once the page closes.
        main.restart().resume();
        settle(null);

        // Rename through the tab's edit mode; the long press is consumed, so no click toggles the row back
        assertTrue(row(playlistList(activity), R.id.listViewTitleText, "Road Trip").performLongClick());
        settle(null);
        // with none selected, rename does nothing
        row(playlistList(activity), R.id.listViewTitleText, "Road Trip").performClick();
        // The first click clears the selection made by the long press; with none selected
        // bot_rename opens no RENAME_PLAYLIST dialog. The second click selects the row again and
        // rename opens with the current name filled in.
        settle(null);
        activity.findViewById(R.id.bot_rename).performClick();
        settle(null);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("RENAME_PLAYLIST"));
        row(playlistList(activity), R.id.listViewTitleText, "Road Trip").performClick();
        settle(null);
        tapBottom(activity, R.id.bot_rename);
        AlertDialog rename = dialog(activity, "RENAME_PLAYLIST");
        EditText name = rename.findViewById(R.id.edit_text_playlist);
        assertEquals("Road Trip", name.getText().toString());
        name.setText("Night Trip");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> userPlaylists(activity).contains("Night Trip"));
        assertEquals(Arrays.asList("Night Trip"), userPlaylists(activity));
        long id = playlistId("Night Trip");
        // The renamed playlist still holds Night Drive, so renaming keeps its songs.
        assertEquals(Arrays.asList("Night Drive"), titles(MediaLibraryUtils.getSongs("PLAYLISTS", String.valueOf(id))));

        // Delete it
        row(playlistList(activity), R.id.listViewTitleText, "Night Trip").performLongClick();
        settle(null);
        // A long press selects the playlist and bot_remove deletes it from the media store; with
        // no playlist left the list is set INVISIBLE.
        tapBottom(activity, R.id.bot_remove);
        settle(() -> userPlaylists(activity).isEmpty());
        assertEquals(-1, playlistId("Night Trip"));
        assertEquals(View.INVISIBLE, playlistList(activity).getVisibility());
    }

    @Test
    public void renamingAPlaylistDeletedMeanwhileOpensWithNoNameAndRenamesNothing() {
        // The playlist is deleted after it is selected but before rename opens, so the dialog
        // finds no name, shows an empty field, creates no playlist called Back and shows no
        // renamed toast.
        long id = makePlaylist("Gone", new ArrayList<>());
        ActivityController<SSmusicActivity> main = openMain();
        settle(() -> userPlaylists(main.get()).contains("Gone"));
        row(playlistList(main.get()), R.id.listViewTitleText, "Gone").performLongClick();
        settle(null);
        MediaUris.deletePlaylist(app, String.valueOf(id));
        tapBottom(main.get(), R.id.bot_rename);
        AlertDialog rename = dialog(main.get(), "RENAME_PLAYLIST");
        EditText name = rename.findViewById(R.id.edit_text_playlist);
        assertEquals("", name.getText().toString());
        name.setText("Back");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(null);
        assertEquals(-1, playlistId("Back"));
        assertFalse(app.getString(R.string.play_list_renamed).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static List<String> titles(List<Song> list) {
        List<String> out = new ArrayList<>();
        for (Song s : list) out.add(s.title);
        return out;
    }

    private MusicService startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        // Built from the intent the controller recorded, with start id 1.
        MusicService service = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // paused, so the short test songs do not play on while the screens settle
        service.pause();
        return service;
    }

    private List<String> openDefault(ActivityController<SSmusicActivity> main, String label) {
        // Default playlists are rows of default_playlist, found by their title label; the main
        // screen is restarted afterwards so the helper can be called again for the next list.
        RecyclerView defaults = playlistTab(main.get()).getView().findViewById(R.id.default_playlist);
        row(defaults, R.id.title, label).performClick();
        main.pause().stop();
        ActivityController<ActivityCommon> page = next(ActivityCommon.class);
        List<String> shown = songTitles(page.get());
        page.pause().stop().destroy();
        main.restart().resume();
        return shown;
    }

    @Test
    public void defaultPlaylistsListWhatTheirNamesSay() throws Exception {
        // Index 2 is Morning Light; the first step goes back to Last Call, the next two go on to
        // Morning Light and then Night Drive. The 5 ms sleeps put each play at a later wall-clock
        // time than the one before.
        app.getPlaybackController().playFrom(songs, 2);
        MusicService service = startService();
        for (int step = 0; step < 3; step++) {
            Thread.sleep(5);
            if (step == 0) service.skipPrevious(); else service.skipNext();
        }
        // Plays are Morning Light twice, Last Call and Night Drive once each, and Blue Harbor
        // never.
        service.pause();
        // Morning Light, Last Call, Morning Light, Night Drive
        assertEquals("Night Drive", service.getCurrentSong().title);

        Intent add = new Intent(app, AddOptionActivity.class);
        // songs.subList(1, 2) is only Last Call, handed to the add screen and then put in
        // favorites by tapping that row.
        add.putExtra("BOTTOM_ADD_DATA", new SongList(new ArrayList<>(songs.subList(1, 2))));
        ActivityController<AddOptionActivity> options = Robolectric.buildActivity(AddOptionActivity.class, add).setup();
        settle(null);
        // The favorites label must be lighter than main_color_ss, the screen's background colour,
        // to stay readable.
        View favorites = row(options.get().findViewById(R.id.list_add_item), R.id.listViewTitleText, app.getString(R.string.favorites));
        TextView label = favorites.findViewById(R.id.listViewTitleText);
        assertTrue(Color.luminance(label.getCurrentTextColor()) > Color.luminance(app.getColor(R.color.main_color_ss)));
        favorites.performClick();
        assertTrue(options.get().isFinishing());
        options.pause().stop().destroy();

        ActivityController<SSmusicActivity> main = openMain();
        // Recently added lists all four songs; top played puts Morning Light, played twice, first
        // and leaves out the unplayed Blue Harbor; recently played gives the latest first with
        // each song once; favorites holds only Last Call.
        assertEquals(Arrays.asList("Last Call", "Night Drive", "Morning Light", "Blue Harbor"),
                openDefault(main, app.getString(R.string.recentyl_added)));
        assertEquals(Arrays.asList("Morning Light", "Night Drive", "Last Call"),
                openDefault(main, app.getString(R.string.top_played)));
        assertEquals(Arrays.asList("Night Drive", "Morning Light", "Last Call"),
                openDefault(main, app.getString(R.string.recently_played)));
        assertEquals(Arrays.asList("Last Call"), openDefault(main, app.getString(R.string.favorites)));
    }

    private long makePlaylist(String name, List<Song> members) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The insert's URI ends in the new row's id, parsed from its last path segment; the
        // members are then added in the order given.
        long id = Long.parseLong(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
        MediaUris.addToPlaylist(app, id, new ArrayList<>(members));
        return id;
    }

    @Test
    public void addSelectedPlaylistToQueueAppendsInOrder() {
        // Mix is Night Drive then Blue Harbor, and the queue is Blue Harbor then Last Call.
        makePlaylist("Mix", Arrays.asList(songs.get(3), songs.get(0)));
        app.getPlaybackController().playFrom(new ArrayList<>(songs.subList(0, 2)), 0);
        MusicService service = startService();
        ActivityController<SSmusicActivity> main = openMain();
        settle(() -> userPlaylists(main.get()).contains("Mix"));
        row(playlistList(main.get()), R.id.listViewTitleText, "Mix").performLongClick();
        settle(null);
        // The button with id bot_share appends the selected playlist's songs to the end of the
        // queue in playlist order, while the current index stays 0.
        tapBottom(main.get(), R.id.bot_share);
        settle(() -> service.getQueue().size() == 4);
        assertEquals(Arrays.asList("Blue Harbor", "Last Call", "Night Drive", "Blue Harbor"), titles(service.getQueue()));
        assertEquals(0, service.getCurrentSongIndex());
    }

    /** The list of the queue sheet, opened from the main screen's mini player. */
    private RecyclerView queueSheet() {
        // Tapping now_list shows the sheet as a dialog fragment tagged BOTTOM_SHEET, and settle
        // waits until it is added.
        ActivityController<SSmusicActivity> main = openMain();
        main.get().findViewById(R.id.now_list).performClick();
        settle(() -> main.get().getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET") != null);
        DialogFragment sheet = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("BOTTOM_SHEET");
        return sheet.getDialog().findViewById(R.id.recyclerView);
    }

    @Test
    public void dragInQueueSheetReordersPlayingQueueAndKeepsCurrentSong() {
        app.getPlaybackController().playFrom(songs, 1);
        MusicService service = startService();
        RecyclerView list = queueSheet();
        View dragged = row(list, R.id.queue_song_title, "Last Call");
        View handle = dragged.findViewById(R.id.drag_handle);
        // finger down on the row's drag handle, then down the list by three rows in quarter-row steps
        long t = SystemClock.uptimeMillis();
        float x = dragged.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = dragged.getTop() + handle.getTop() + handle.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twelve moves of a quarter row each travel three rows down, with a layout before every
        // move so the list can rearrange its rows as the drag goes on.
        for (int step = 1; step <= 12; step++) {
            layout(list.getRootView());
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y + step * dragged.getHeight() / 4f, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 2 * dragged.getHeight(), 0));
        settle(null);
        // Last Call moves from index 1 to the end; it stays the current song at its new index 3,
        // and the saved queue in the database matches the new order.
        assertEquals(Arrays.asList("Blue Harbor", "Morning Light", "Night Drive", "Last Call"), titles(service.getQueue()));
        assertEquals("Last Call", service.getCurrentSong().title);
        assertEquals(3, service.getCurrentSongIndex());
        assertEquals(titles(service.getQueue()), titles(app.getMusicDatabase().getSavedQueue()));
    }

    @Test
    public void swipingThePlayingSongOutOfTheQueueSheetPlaysTheNextOne() {
        app.getPlaybackController().playFrom(songs, 1);
        MusicService service = startService();
        ItemTouchAdapter queue = (ItemTouchAdapter) queueSheet().getAdapter();
        // Removing index 1, the playing Last Call, makes Morning Light current at index 1 and
        // plays it from its own file.
        queue.onItemDismiss(1);
        settle(null);
        assertEquals(Arrays.asList("Blue Harbor", "Morning Light", "Night Drive"), titles(service.getQueue()));
        assertEquals(1, service.getCurrentSongIndex());
        assertEquals("Morning Light", service.getCurrentSong().title);
        assertEquals(DataSource.toDataSource(songs.get(2).path), shadowOf(service.getMediaPlayer()).getDataSource());
        assertTrue(service.isPlaying());
        // the only row left is the playing one: swiping it stops playback
        queue.onItemDismiss(2);
        // Starting from Blue Harbor, Morning Light and Night Drive with Morning Light playing:
        // removing index 2 drops Night Drive, index 0 then drops Blue Harbor, and the last index 0
        // removes the playing song itself.
        queue.onItemDismiss(0);
        queue.onItemDismiss(0);
        settle(null);
        assertFalse(service.isPlaying());
    }

    @Test
    public void confirmingChooseSongsWithNothingPickedClosesAndAddsNothing() {
        // An empty playlist is made first, so its id passed as ID_PLAYLIST points at a row that
        // exists.
        long id = makePlaylist("Empty", new ArrayList<>());
        Intent intent = new Intent(app, AddSongToPlayList.class).putExtra("ID_PLAYLIST", id);
        ActivityController<AddSongToPlayList> choose = Robolectric.buildActivity(AddSongToPlayList.class, intent).setup();
        settle(() -> ((RecyclerView) choose.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 4);
        // coming back to the screen swaps its background a second time
        choose.pause().resume();
        settle(null);
        // menu_ok with no row picked closes the screen and leaves the playlist with no songs.
        shadowOf(choose.get()).clickMenuItem(R.id.menu_ok);
        assertTrue(choose.get().isFinishing());
        assertEquals(0, MediaLibraryUtils.getSongs("PLAYLISTS", String.valueOf(id)).size());
    }

    @Test
    public void chooseSongsWithoutStorageAccessShowsItsEmptyView() {
        // Without storage access the chooser shows empty_view as soon as setup ends, with no
        // settle needed.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, AddSongToPlayList.class).putExtra("ID_PLAYLIST", makePlaylist("Empty", new ArrayList<>()));
        AddSongToPlayList choose = Robolectric.buildActivity(AddSongToPlayList.class, intent).setup().get();
        assertEquals(View.VISIBLE, choose.findViewById(R.id.empty_view).getVisibility());
    }
}
