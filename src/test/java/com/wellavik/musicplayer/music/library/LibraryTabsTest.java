/*
 * Drives the app's main screen under Robolectric. Each test calls MediaStoreStandIn.install with a
 * music folder, starts the launcher through openMain on a page index, and finds a tab's fragment
 * and RecyclerView. It then taps rows, popup items and dialog buttons, and checks titles, files on
 * disk, the favourites table or the ringtone setting. Work that runs off the main thread is
 * awaited with waitFor, which alternates main-looper idling with 50 ms real sleeps. Lists go
 * through layOut before their view holders are read, because findViewHolderForAdapterPosition
 * returns a holder only for rows that have been laid out. open and next build the activity named
 * by the last started-activity intent through start.
 */
package com.wellavik.musicplayer.music.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.TestUtil;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.album.AlbumActivity;
import com.wellavik.musicplayer.music.mp3.album.AlbumFragment;
import com.wellavik.musicplayer.music.mp3.artist.ArtistFragment;
import com.wellavik.musicplayer.music.mp3.dialog.WriteSettingsDialog;
import com.wellavik.musicplayer.music.mp3.folder.DirectoryFragment;
import com.wellavik.musicplayer.music.mp3.genre.GenreFragment;
import com.wellavik.musicplayer.music.mp3.songs.SongAdapter;
import com.wellavik.musicplayer.music.mp3.songs.SongFragment;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.music.oppomp3.adapter.AlbumAdapter;
import com.wellavik.musicplayer.music.oppomp3.album.AlbumGridAdapter;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteEntry;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteFragment;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.wellavik.musicplayer.music.TestUtil.MUSIC;
import static com.wellavik.musicplayer.music.TestUtil.copyMusic;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library tabs of the main screen, the song pages they open, edit-mode delete and favourites, on the media-store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {
    /**
     * Each test gets its own folder, so tests that delete or remove files work on copies made by
     * copyMusic here and leave MUSIC as it is.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before every test; with the preference below, every test starts from the same
        // stored state.
        resetDatabase();
        Preferences.getInstance().putBoolean(Preferences.PrefKey.SORRY_USER, false);
    }

    @Test
    public void tracksListTheLibraryWithVisibleTitlesInTheChosenSort() {
        MediaStoreStandIn.install(MUSIC);
        RecyclerView list = list(fragment(openMain(2), SongFragment.class));
        // The first load gives the four songs in title order.
        assertEquals(Arrays.asList("Blue Harbor", "Last Call", "Morning Light", "Night Drive"), titles(list, 4));
        // Positions 1 to 4 are the songs and position 0 is the header row, which is why the loop
        // starts at 1 and the sort button is read from row 0. A positive width shows that the
        // title view was measured with room to draw.
        for (int i = 1; i < 5; i++) {
            assertTrue(list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.listViewTitleText).getWidth() > 0);
        }
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sort_song).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // Chooses the date sort by passing the popup's song_date item straight to its click
        // listener.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.song_date));
        List<String> byDate = Arrays.asList("Blue Harbor", "Morning Light", "Night Drive", "Last Call");
        // The re-sort finishes in the background, so waitFor polls for the new order. waitFor
        // gives up silently after ten seconds, so the assert after it is what fails the test.
        waitFor(() -> titles(list, 4).equals(byDate));
        assertEquals(byDate, titles(list, 4));
    }

    @Test
    public void anAlbumOpensItsSongs() {
        MediaStoreStandIn.install(MUSIC);
        // Page 3 is the album tab; open taps the "Early Hours" row and builds the activity that
        // the tap started.
        AlbumActivity album = (AlbumActivity) open(openMain(3), AlbumFragment.class, "Early Hours");
        // The page is found by adapter type under the decor view rather than through a fragment.
        assertEquals(Arrays.asList("Morning Light", "Night Drive"), titles(list(album.getWindow().getDecorView(), AlbumAdapter.class), 2));
    }

    @Test
    public void anArtistOpensItsSongsAndAlbums() {
        MediaStoreStandIn.install(MUSIC);
        ActivityCommon page = (ActivityCommon) open(openMain(4), ArtistFragment.class, "The Tides");
        View root = page.getWindow().getDecorView();
        // The artist page holds two lists: its songs in an AlbumAdapter list and its albums in an
        // AlbumGridAdapter list.
        assertEquals(Arrays.asList("Blue Harbor", "Last Call"), titles(list(root, AlbumAdapter.class), 2));
        // containsAll is used because texts gathers every text in each grid row, not only album
        // names.
        assertTrue(texts(list(root, AlbumGridAdapter.class)).containsAll(Arrays.asList("Open Water", "Live at Dock")));
        // in the day theme that the first launch stores, the title reads on the header's background
        int header = ((ColorDrawable) page.findViewById(R.id.view_bg_theme_main).getBackground()).getColor();
        // Luminance runs from 0 to 1, so a gap above 0.5 needs clearly contrasting colours, for
        // example light text over a dark header, not two close shades.
        assertTrue(Math.abs(Color.luminance(header) - Color.luminance(((TextView) page.findViewById(R.id.title)).getCurrentTextColor())) > 0.5);
        // a now-playing update before the pager lays out its pages: still the artist's songs
        ActivityController<ActivityCommon> again = Robolectric.buildActivity(ActivityCommon.class, page.getIntent()).create().start();
        again.get().sendBroadcast(new Intent("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI"));
        // Delivers the broadcast before resume.
        idle();
        again.resume().visible();
        assertEquals(Arrays.asList("Blue Harbor", "Last Call"), titles(list(again.get().getWindow().getDecorView(), AlbumAdapter.class), 2));
    }

    @Test
    public void aSortChosenWhileTheLastOneStillLoadsListsTheArtistsInItsOrder() throws Exception {
        // copyMusic returns the folder it filled. Deleting Last Call leaves The Tides with one
        // song, which makes the track-count order differ from the name order.
        File music = copyMusic(tmp.newFolder("music"));
        new File(music, "live/Last Call.mp3").delete();
        MediaStoreStandIn.install(music);
        RecyclerView artists = list(fragment(openMain(4), ArtistFragment.class));
        // Three rows carry two artist names; titles reads the last two.
        waitFor(() -> artists.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Ana Vale", "The Tides"), titles(artists, 2));
        artists.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sort_song).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.name));
        // Two sorts are chosen back to back with no idle between, so the name sort may still be
        // loading when the track-count sort starts. The list must end in the order of the last
        // choice.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.num_track));
        // by track count The Tides (one song here) comes before Ana Vale (two)
        List<String> byTracks = Arrays.asList("The Tides", "Ana Vale");
        // Waits on the row count and the order together, so a list that is briefly half-loaded in
        // the new order doesn't end the wait early.
        waitFor(() -> artists.getAdapter().getItemCount() == 3 && titles(artists, 2).equals(byTracks));
        assertEquals(byTracks, titles(artists, 2));
    }

    @Test
    public void aGenreOpensItsSongs() {
        MediaStoreStandIn.install(MUSIC);
        // Page 5 is the genre tab.
        ActivityCommon page = (ActivityCommon) open(openMain(5), GenreFragment.class, "Pop");
        assertEquals(Arrays.asList("Morning Light", "Night Drive"), titles(list(fragment(page, SongFragment.class)), 2));
        // The settings option opens a dialog whose menu_setting entry must start SSmusicActivity.
        // The check reads the started intent without building that activity.
        page.findViewById(R.id.setting_option).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_setting).performClick();
        assertEquals(SSmusicActivity.class.getName(), shadowOf(page.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFavouredSongIsListedOnTheFavouritesPage() {
        MediaStoreStandIn.install(MUSIC);
        SSmusicActivity main = openMain(2);
        RecyclerView tracks = list(fragment(main, SongFragment.class));
        // Called only for its wait and layout, so that the holder at position 4 exists.
        titles(tracks, 4);
        // Position 4 is the last song, Night Drive. Its overflow entry add_to_playlist is expected
        // to put it on the favourites page that is checked next.
        tracks.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.listViewOverflow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_to_playlist).performClick();
        RecyclerView grid = list(fragment(main, FavoriteFragment.class));
        // Lays the grid out so its first tile has a view holder to click.
        layOut(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity page = next();
        assertEquals(Arrays.asList("Night Drive"), titles(list(fragment((AppCompatActivity) page, SongFragment.class)), 1));
        // in edit mode, a second quick tap before the grid lays out again is let go
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        layOut(grid);
        View tile = grid.findViewHolderForAdapterPosition(0).itemView;
        tile.performClick();
        // Both taps hit the same view holder with no layout between them, so the second tap finds
        // whatever state the first one left.
        tile.performClick();
        layOut(grid);
        // After laying out again, the first tile must show its has_not_choose marker.
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.has_not_choose).getVisibility());
    }

    @Test
    public void aSongIsSharedThroughTheFileProvider() throws Exception {
        // The file sits under external storage because the expected URI mirrors its path,
        // Music/Blue Harbor.mp3, after the external_files segment.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        copyMusic(music);
        MediaStoreStandIn.install(music);
        RecyclerView tracks = list(fragment(openMain(2), SongFragment.class));
        titles(tracks, 4);
        // Position 1 is the first song in title order, Blue Harbor.
        tracks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.listViewOverflow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT, and the file URI is that inner
        // intent's EXTRA_STREAM; the space in the name appears as %20.
        android.net.Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + RuntimeEnvironment.getApplication().getPackageName()
                + ".provider/external_files/Music/Blue%20Harbor.mp3", stream.toString());
    }

    @Test
    public void aSongBecomesTheRingtoneOnlyWithTheWriteSettingsGrant() {
        MediaStoreStandIn.install(MUSIC);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // MODE_ERRORED denies WRITE_SETTINGS to this app. The first attempt must then show
        // WriteSettingsDialog under the tag WRITE_SETTINGS and leave the ringtone unset.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SSmusicActivity main = openMain(2);
        RecyclerView tracks = list(fragment(main, SongFragment.class));
        titles(tracks, 4);
        // Position 3 is Morning Light, the song the query at the end looks up.
        tracks.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.listViewOverflow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.use_as_ringtone).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("WRITE_SETTINGS") instanceof WriteSettingsDialog);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With the grant in place, the same two taps must now set the ringtone.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tracks.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.listViewOverflow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.use_as_ringtone).performClick();
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "title = ?", new String[]{"Morning Light"}, null)) {
            c.moveToFirst();
            // The expected value is EXTERNAL_CONTENT_URI with the song's _id appended, as read
            // from the content resolver.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)),
                    RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        }
    }

    @Test
    public void theFolderTabListsAFoldersAudioAndNothingForAFolderWithout() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File music = new File(storage, "Music");
        copyMusic(music);
        // Empty holds only a text file, so it has no audio, and it lies outside the folder handed
        // to install.
        new File(storage, "Empty").mkdirs();
        Files.write(new File(storage, "Empty/notes.txt").toPath(), "no audio".getBytes());
        MediaStoreStandIn.install(music);
        // Page 6 is the folder tab.
        RecyclerView folders = list(fragment(openMain(6), DirectoryFragment.class));
        tap(folders, "Music");
        // Inside Music the subfolder live lists before the three files.
        assertEquals(Arrays.asList("live", "Blue Harbor.mp3", "Morning Light.mp3", "Night Drive.mp3"), titles(folders, 4));
        assertTrue(folders.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.listViewTitleText).getWidth() > 0);
        // Row 0 sits above the four entries read by titles. Clicking it must bring the list back
        // to a level where Empty shows, because tap throws if no row matches.
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();
        tap(folders, "Empty");
        layOut(folders);
        // A folder without audio leaves a single row.
        assertEquals(1, folders.getAdapter().getItemCount());
    }

    @Test
    public void hidingAFolderDropsItsSongsFromTracks() {
        MediaStoreStandIn.install(MUSIC);
        SSmusicActivity main = openMain(6);
        // The folder tab's second list is found by its id, since list() returns the first
        // RecyclerView it meets.
        RecyclerView hidden = (RecyclerView) fragment(main, DirectoryFragment.class).getView().findViewById(R.id.hide_folder_list);
        waitFor(() -> hidden.getAdapter().getItemCount() == 2);
        layOut(hidden);
        // The row to hide is matched by the full path of the live folder.
        tap(hidden, new File(MUSIC, "live").getPath());
        // Confirming the hide must finish the main screen. The test then reopens on tracks and
        // expects only the three songs outside live.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        RecyclerView tracks = list(fragment(openMain(2), SongFragment.class));
        assertEquals(Arrays.asList("Blue Harbor", "Morning Light", "Night Drive"), titles(tracks, 3));
    }

    @Test
    public void anEmptyLibraryShowsOnlyTheHeaders() throws Exception {
        MediaStoreStandIn.install(tmp.newFolder("empty"));
        SSmusicActivity main = openMain(2);
        // Waits until the app has sent the ACTION_UPDATE_SONG_PATH broadcast, then idles once more
        // before counting rows.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION_UPDATE_SONG_PATH".equals(i.getAction())));
        idle();
        // With no audio, each list keeps only one row.
        assertEquals(1, list(fragment(main, SongFragment.class)).getAdapter().getItemCount());
        assertEquals(1, list(fragment(main, FavoriteFragment.class)).getAdapter().getItemCount());
    }

    @Test
    public void selectAllThenDeleteRemovesExactlyTheSelectedFiles() throws Exception {
        File music = tmp.newFolder("music");
        copyMusic(music);
        MediaStoreStandIn.install(music);
        SSmusicActivity main = openMain(2);
        RecyclerView tracks = list(fragment(main, SongFragment.class));
        titles(tracks, 4);
        // A long press on Blue Harbor enters edit mode.
        tracks.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        idle();
        // The files that remain show that title_container_edit selects every song. Tapping Morning
        // Light then takes it out again, so Blue Harbor, Night Drive and live/Last Call are
        // deleted.
        main.findViewById(R.id.title_container_edit).performClick();
        idle();
        tap(tracks, "Morning Light");
        main.findViewById(R.id.bot_delete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<String> left = Arrays.asList("Morning Light.mp3", "live");
        // Waits until exactly the two expected names remain, because deletion finishes in the
        // background.
        waitFor(() -> Arrays.asList(music.list()).containsAll(left) && music.list().length == 2);
        assertEquals(new ArrayList<>(left), sorted(music.list()));
        assertEquals(0, new File(music, "live").list().length);
        // Two rows are the header plus Morning Light.
        waitFor(() -> tracks.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Morning Light"), titles(tracks, 1));
    }

    @Test
    public void theDeleteConfirmationKeepsItsSongWhenTheScreenIsRecreated() throws Exception {
        File music = tmp.newFolder("music");
        copyMusic(music);
        MediaStoreStandIn.install(music);
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 2);
        // The main screen is built directly, without the launcher, and kept as a controller so
        // that recreate can be called on it.
        ActivityController<SSmusicActivity> main = Robolectric.buildActivity(SSmusicActivity.class).setup();
        RecyclerView tracks = list(fragment(main.get(), SongFragment.class));
        titles(tracks, 4);
        tracks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.listViewOverflow).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete).performClick();
        idle();
        // Recreating destroys and rebuilds the screen. The confirmation read afterwards must still
        // name Blue Harbor.mp3, and confirming it must still delete that file.
        main.recreate();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Blue Harbor.mp3."));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(music, "Blue Harbor.mp3").exists());
        assertEquals(Arrays.asList("Morning Light.mp3", "Night Drive.mp3", "live"), sorted(music.list()));
    }

    @Test
    public void leavingTheTracksTabBeforeItsBackgroundLoadsDoesNotCrash() {
        MediaStoreStandIn.install(MUSIC);
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 2);
        ActivityController<SSmusicActivity> main = Robolectric.buildActivity(SSmusicActivity.class).setup();
        titles(list(fragment(main.get(), SongFragment.class)), 4);
        // the tabs' background loads of the next resume finish only once the screen is gone
        List<Runnable> held = new ArrayList<>();
        // From here on, background tasks are queued in held instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // The resume starts the tabs' loads, which stay queued until the screen is destroyed.
        main.pause().resume().pause().stop().destroy();
        // The held loads run against the destroyed screen; the test passes if nothing throws.
        held.forEach(Runnable::run);
        idle();
    }

    @Test
    public void deletingAnAlbumInEditModeDropsThatAlbumFromTheGrid() throws Exception {
        File music = copyMusic(tmp.newFolder("music"));
        MediaStoreStandIn.install(music);
        SSmusicActivity main = openMain(3);
        RecyclerView albums = list(fragment(main, AlbumFragment.class));
        waitFor(() -> texts(albums).containsAll(Arrays.asList("Early Hours", "Live at Dock", "Open Water")));
        // Deleting an album in edit mode removes its songs' files from the copied folder.
        deleteInEditMode(main, albums, "Live at Dock");
        waitFor(() -> texts(albums).containsAll(Arrays.asList("Early Hours", "Open Water")));
        assertTrue(texts(albums).containsAll(Arrays.asList("Early Hours", "Open Water")));
        assertFalse(texts(albums).contains("Live at Dock"));
    }

    @Test
    public void deletingAGenresSongsInEditModeKeepsTheOtherGenres() throws Exception {
        File music = copyMusic(tmp.newFolder("music"));
        MediaStoreStandIn.install(music);
        SSmusicActivity main = openMain(5);
        RecyclerView genres = list(fragment(main, GenreFragment.class));
        waitFor(() -> texts(genres).containsAll(Arrays.asList("Jazz", "Pop", "Rock")));
        deleteInEditMode(main, genres, "Pop");
        waitFor(() -> texts(genres).containsAll(Arrays.asList("Jazz", "Rock")));
        assertTrue(texts(genres).containsAll(Arrays.asList("Jazz", "Rock")));
    }

    /** Long-presses the row showing text into edit mode, deletes its songs and waits for the tab's callback. */
    private static void deleteInEditMode(SSmusicActivity main, RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Long-presses every visible row whose texts contain the given text.
            if (TestUtil.texts(list.getChildAt(i), false).contains(text)) list.getChildAt(i).performLongClick();
        }
        idle();
        main.findViewById(R.id.bot_delete).performClick();
        idle();
        // The count is taken before confirming, so the wait below sees only the delete task's
        // toast.
        int toasts = ShadowToast.shownToastCount();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the delete task's toast comes right before the tab hears of the delete
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void theAlbumPageFavouriteTogglesOnAndOff() {
        MediaStoreStandIn.install(MUSIC);
        assertToggles(open(openMain(3), AlbumFragment.class, "Open Water").findViewById(R.id.favorite), "Open Water");
    }

    @Test
    public void theGenrePageFavouriteTogglesOnAndOff() {
        MediaStoreStandIn.install(MUSIC);
        assertToggles(open(openMain(5), GenreFragment.class, "Jazz").findViewById(R.id.favorite), "Jazz");
    }

    private static void assertToggles(View button, String title) {
        button.performClick();
        assertEquals(Arrays.asList(title), favourites());
        // getCreatedFromResId gives the drawable resource the button's image was loaded from.
        assertEquals(R.drawable.ic_favorite_on, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(new ArrayList<String>(), favourites());
        assertEquals(R.drawable.ic_favorite_off, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
    }

    private static List<String> favourites() {
        List<String> out = new ArrayList<>();
        // Reads the favourites through the application, cast to Common.
        for (FavoriteEntry e : ((Common) RuntimeEnvironment.getApplication()).getMusicDatabase().getFavoriteItems()) out.add(e.title);
        return out;
    }

    private static List<String> sorted(String[] names) {
        List<String> out = new ArrayList<>(Arrays.asList(names));
        // A null comparator sorts Strings in natural order, so uppercase names come before
        // lowercase ones: "Morning Light.mp3" sorts before "live" because 'M' is 77 and 'l' is
        // 108.
        out.sort(null);
        return out;
    }

    /** Starts the app from its launcher (the splash builds the library) on the given main-screen page. */
    private static SSmusicActivity openMain(int page) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both storage permissions before the launch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // LAST_PAGE_USED picks the page the main screen opens on.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, page);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent main = null;
        // Up to 100 rounds of 500 ms looper time plus a 50 ms real sleep, so about 50 s of looper
        // time and 5 s of wall time, until the splash starts the next screen.
        for (int i = 0; i < 100 && main == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sleep();
            main = shadowOf(app).getNextStartedActivity();
        }
        // If no start arrived, main is still null and start fails when it reads the intent's
        // component.
        return (SSmusicActivity) start(main);
    }

    /** Taps the row showing {@code text} on a tab, then starts the screen the tap asked for. */
    private static Activity open(SSmusicActivity main, Class<? extends Fragment> tab, String text) {
        RecyclerView list = list(fragment(main, tab));
        waitFor(() -> texts(list).contains(text));
        tap(list, text);
        return next();
    }

    private static Activity next() {
        // Idles first so that the start requested by the last tap has been recorded.
        idle();
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Activity start(Intent intent) {
        Activity activity;
        try {
            // The activity class comes from the intent's component; setup runs create through
            // visible.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Rethrown as AssertionError so that callers need no throws clause.
            throw new AssertionError(e);
        }
        idle();
        return activity;
    }

    private static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        // Returns the first fragment of the type, searching only the activity's own support
        // fragment manager.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(Fragment fragment) {
        // A null adapter type accepts the first RecyclerView found.
        return list(fragment.getView(), null);
    }

    /** The first list under root, or the first whose adapter is of the given type. */
    private static RecyclerView list(View root, Class<?> adapterType) {
        // The search is depth-first: the root is checked before its children, and children are
        // checked in order.
        if (root instanceof RecyclerView && (adapterType == null || adapterType.isInstance(((RecyclerView) root).getAdapter()))) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) root).getChildAt(i), adapterType);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The titles of the last n rows once the list holds them (SongAdapter has a header row first). */
    private static List<String> titles(RecyclerView list, int n) {
        // For example, n = 4 on a SongAdapter waits for 5 rows.
        int rows = list.getAdapter() instanceof SongAdapter ? n + 1 : n;
        waitFor(() -> list.getAdapter().getItemCount() >= rows);
        layOut(list);
        List<String> out = new ArrayList<>();
        int count = list.getAdapter().getItemCount();
        // Reads positions count - n to count - 1; with count 5 and n 4 that is positions 1 to 4.
        // Every one of them must fit in layOut's 3000 px height, or its holder is null.
        for (int i = count - n; i < count; i++) {
            out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.listViewTitleText)).getText().toString());
        }
        return out;
    }

    private static List<String> texts(RecyclerView list) {
        layOut(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.addAll(TestUtil.texts(list.getChildAt(i), false));
        return out;
    }

    private static void tap(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestUtil.texts(list.getChildAt(i), false).contains(text)) {
                // Clicks item_container when the row has one, otherwise the row itself.
                View target = list.getChildAt(i).findViewById(R.id.item_container);
                (target != null ? target : list.getChildAt(i)).performClick();
                idle();
                return;
            }
        }
        // The failure message lists the texts that are visible.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private static void layOut(RecyclerView list) {
        idle();
        // Exact 480 by 3000 px specs lay out every row of these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
    }

    private static void idle() {
        // Runs only tasks that are due on the main looper now; waitFor adds the real sleeps that
        // let background threads progress.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background loads finish: runs the main looper until the condition holds (at most 10 s). */
    private static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms make about 10 s. The loop ends silently when time runs out, which is
        // why callers assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            sleep();
        }
        idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
