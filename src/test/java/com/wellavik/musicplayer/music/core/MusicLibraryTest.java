/*
 * Robolectric tests drive the music library through MediaLibraryUtils, MusicDatabase, Preferences
 * and MusicService, with MediaStoreStandIn installed over a folder of tagged test MP3s. Each test
 * resets the database singleton, grants storage permissions and installs its folder. It then
 * either runs the splash screen's first-launch scan or queries the library directly. Assertions
 * compare table row counts, playlist contents and title orders, and the default order by title is
 * Blue Harbor, Last Call, Morning Light, Night Drive. That order is why indexes such as 1 and 2
 * below name particular songs.
 */
package com.wellavik.musicplayer.music.core;

import android.Manifest;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.ProgressBar;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.activities.SplashActivity;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.services.MusicService;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.Preferences.PrefKey;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteEntry;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.wellavik.musicplayer.music.TestUtil.MUSIC;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library scan, hidden folders, favourites, the saved queue, play history and sort orders. */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {
    /**
     * A new empty folder is made for each test; the empty-library test installs the media store
     * over one.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The test casts to Common so that getMusicDatabase is reachable for raw table counts and
     * favourites.
     */
    private Common app;

    @Before
    public void setUp() {
        // This runs before anything opens the database, so rows written by an earlier test cannot
        // show up in this one.
        resetDatabase();
        app = (Common) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the splash (first launch) and waits for its library scan to finish. */
    private ProgressBar scanFromSplash() throws InterruptedException {
        // setup() takes the splash activity through create, start and resume, which starts the
        // first-launch scan the loop below waits on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The loop polls FIRST_LAUNCH, with true as the default so a missing key counts as not
        // finished. Each pass sleeps 50 ms and runs 10 ms of looper time, so the wait is capped at
        // about 5 s of real time before the assert fails.
        for (int i = 0; i < 100 && Preferences.getInstance().getBoolean(PrefKey.FIRST_LAUNCH, true); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertFalse("scan did not finish", Preferences.getInstance().getBoolean(PrefKey.FIRST_LAUNCH, true));
        // The bar is read only after the scan is done, so its max and progress hold the final
        // totals.
        return (ProgressBar) splash.findViewById(R.id.building_library_progress);
    }

    private long rows(String table) {
        // This counts rows straight from the SQLite table, without going through the app's query
        // helpers.
        return DatabaseUtils.queryNumEntries(app.getMusicDatabase().getDatabase(), table);
    }

    private static List<String> titles(ArrayList<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song song : songs) out.add(song.title);
        return out;
    }

    @Test
    public void scanOnFirstLaunchBuildsTheLibraryAndReportsProgress() throws Exception {
        MediaStoreStandIn.install(MUSIC);
        ProgressBar bar = scanFromSplash();
        // 4 songs and 3 genres
        assertEquals(7, bar.getMax());
        assertEquals(7, bar.getProgress());
        // The four songs come from two artists, and "The Tides" holds two albums.
        assertEquals(2, rows("ArtistTable"));
        assertEquals(3, rows("GenresTable"));
        assertEquals(2, (int) DatabaseUtils.longForQuery(app.getMusicDatabase().getDatabase(),
                "SELECT noOfAlbumsByArtist FROM ArtistTable WHERE artistName=?", new String[]{"The Tides"}));
        assertEquals(4, MediaLibraryUtils.getSongs("SONGS", "").size());
        // LAUNCH_COUNT is now 1: no scan on the next launch with the default frequency of 5
        assertFalse(MediaLibraryUtils.shouldScanOnLaunch());
    }

    @Test
    public void emptyMediaStoreGivesAnEmptyLibrary() throws Exception {
        // With no songs, the scan must still clear FIRST_LAUNCH, otherwise scanFromSplash fails
        // before any of these checks run.
        MediaStoreStandIn.install(tmp.newFolder("empty"));
        ProgressBar bar = scanFromSplash();
        assertEquals(0, bar.getMax());
        assertEquals(0, rows("ArtistTable"));
        assertEquals(0, rows("GenresTable"));
        assertTrue(MediaLibraryUtils.getSongs("SONGS", "").isEmpty());
        assertTrue(MediaLibraryUtils.getAlbums("SONGS", "").isEmpty());
    }

    @Test
    public void hiddenFolderSongsDropOutOfTheLibrary() {
        MediaStoreStandIn.install(MUSIC);
        // In title order, index 1 is "Last Call", the song in live/. Its album id is read before
        // hiding, because afterwards the song is no longer listed.
        long liveAlbum = MediaLibraryUtils.getSongs("SONGS", "").get(1).albumId;
        // as HideFolderAdapter stores a hidden folder: its path -> "hide"
        Preferences.getInstance().putString(new File(MUSIC, "live").getPath(), "hide");
        // Once the live folder's path maps to "hide", "Last Call" is filtered out of the song
        // list.
        assertEquals(Arrays.asList("Blue Harbor", "Morning Light", "Night Drive"), titles(MediaLibraryUtils.getSongs("SONGS", "")));
        assertTrue(MediaLibraryUtils.allSongsHidden("ALBUMS", String.valueOf(liveAlbum)));
        assertEquals(2, MediaLibraryUtils.getAlbums("SONGS", "").size());
    }

    @Test
    public void favouritesToggleOnAndOff() {
        MediaStoreStandIn.install(MUSIC);
        MusicDatabase db = app.getMusicDatabase();
        // In the default title order, index 2 is "Morning Light".
        Song song = MediaLibraryUtils.getSongs("SONGS", "").get(2);
        db.toggleFavorite(song);
        assertTrue(db.isFavorite(song.id));
        // The playlist id "-2" lists favourite songs, so it mirrors each toggle.
        assertEquals(Arrays.asList("Morning Light"), titles(MediaLibraryUtils.getSongs("PLAYLISTS", "-2")));
        db.toggleFavorite(song);
        assertFalse(db.isFavorite(song.id));
        assertTrue(MediaLibraryUtils.getSongs("PLAYLISTS", "-2").isEmpty());

        // A favourite that is not a song is matched by its name, which is why isFavorite is then
        // asked with the string "Open Water".
        FavoriteEntry album = new FavoriteEntry("Open Water", "AlbumActivity", "1", "", "1SONG", "The Tides", "Album");
        db.toggleFavorite(album);
        assertTrue(db.isFavorite("Open Water"));
        assertEquals("The Tides", db.getFavoriteItems().get(0).artist);
        db.toggleFavorite(album);
        assertFalse(db.isFavorite("Open Water"));
    }

    @Test
    public void savedQueueAndPositionComeBackWithTheService() {
        MediaStoreStandIn.install(MUSIC);
        ArrayList<Song> songs = MediaLibraryUtils.getSongs("SONGS", "");
        // The second service is built only after the first is destroyed, so its queue and index
        // can only come from what the first one stored.
        ServiceController<MusicService> first = Robolectric.buildService(MusicService.class).create();
        first.get().setQueue(songs);
        first.get().playSongAt(2);
        first.destroy();

        MusicService second = Robolectric.buildService(MusicService.class).create().get();
        assertEquals(titles(songs), titles(second.getQueue()));
        assertEquals(2, second.getCurrentSongIndex());
        assertEquals("Morning Light", second.getCurrentSong().title);
    }

    @Test
    public void recentlyAndMostPlayedOrder() throws Exception {
        MediaStoreStandIn.install(MUSIC);
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        service.setQueue(MediaLibraryUtils.getSongs("SONGS", ""));
        // The plays go to index 0 twice and index 3 once, and the short sleeps keep their times
        // apart.
        for (int index : new int[]{0, 0, 3}) {
            service.playSongAt(index);
            Thread.sleep(5);
        }
        // "-3" ranks Blue Harbor, with two plays, above Night Drive, with one; "-4" puts Night
        // Drive, the song played last, first.
        assertEquals(Arrays.asList("Blue Harbor", "Night Drive"), titles(MediaLibraryUtils.getSongs("PLAYLISTS", "-3")));
        assertEquals(Arrays.asList("Night Drive", "Blue Harbor"), titles(MediaLibraryUtils.getSongs("PLAYLISTS", "-4")));
    }

    @Test
    public void sortOrderPreferencesApplyToSongQueries() {
        MediaStoreStandIn.install(MUSIC);
        assertEquals(Arrays.asList("Blue Harbor", "Last Call", "Morning Light", "Night Drive"),
                titles(MediaLibraryUtils.getSongs("SONGS", "")));
        // as SongFragment's sort menu stores "by artist"
        Preferences.getInstance().putString(PrefKey.SONG_SORT_ORDER, "artist");
        // After the order is changed to "artist", "Ana Vale" songs lead and a "The Tides" song
        // sits at index 3.
        ArrayList<Song> byArtist = MediaLibraryUtils.getSongs("SONGS", "");
        assertEquals("Ana Vale", byArtist.get(0).artist);
        assertEquals("The Tides", byArtist.get(3).artist);

        MusicDatabase db = app.getMusicDatabase();
        // The Tides song is favourited before Ana Vale's. The favourites keep their own order key,
        // so the songs' "artist" setting does not move Ana Vale to the front until
        // SONG_SORT_ORDER_FAV is set to "songArtist".
        db.toggleFavorite(byArtist.get(3));
        db.toggleFavorite(byArtist.get(0));
        assertEquals("The Tides", db.getFavoriteSongs().get(0).artist);
        Preferences.getInstance().putString(PrefKey.SONG_SORT_ORDER_FAV, "songArtist");
        assertEquals("Ana Vale", db.getFavoriteSongs().get(0).artist);
    }
}
