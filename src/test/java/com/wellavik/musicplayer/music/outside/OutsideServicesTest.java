/*
 * Drives three app features that reach outside services, under Robolectric: the in-app purchase
 * that unlocks the pro version, the rate prompt on back, and the artist and album art downloads
 * served by a local LastFmStubServer. Each test first calls resetDatabase and
 * MediaStoreStandIn.install(MUSIC), then takes the Common application from the runtime. The art
 * tests write the stub's base URL into the default shared preferences under
 * RetrofitClient.BASE_URL_KEY before their service starts, and then poll until that service stops
 * itself. The helpers mainScreen and removeAds open the main screen and walk the remove-ads
 * dialog, idling the main looper so posted work has run before anything is asserted.
 */
package com.wellavik.musicplayer.music.outside;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.android.vending.billing.InAppBillingService;
import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.squareup.picasso.Picasso;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.album.AlbumActivity;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.listeners.PlaybackListener;
import com.wellavik.musicplayer.music.mp3.network.LastFmStubServer;
import com.wellavik.musicplayer.music.mp3.network.RetrofitClient;
import com.wellavik.musicplayer.music.mp3.services.AlbumsArtDownloadService;
import com.wellavik.musicplayer.music.mp3.services.ArtistArtDownloadService;
import com.wellavik.musicplayer.music.mp3.setting.SettingsAlbumArtFragment;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.stubs.MediaStoreStandIn;

import okio.Okio;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static com.wellavik.musicplayer.music.TestUtil.MUSIC;
import static com.wellavik.musicplayer.music.TestUtil.resetDatabase;
import static com.wellavik.musicplayer.music.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The outside services through their stand-ins: the store's billing, the rate prompt, and Last.fm art. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {
    /**
     * JUnit gives each test its own directory here and deletes it afterwards; the art tests write
     * into it the PNG files the stub server hands out, and later compare stored art against those
     * same bytes.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Cast to Common, so setUp fails at once with a ClassCastException if the runtime's
     * application is of another class.
     */
    private Common app;

    @Before
    public void setUp() {
        resetDatabase();
        MediaStoreStandIn.install(MUSIC);
        app = (Common) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the activity through create, start and resume, then advances the main looper by one
     * second of looper time, so work the screen posted with a delay during startup has run before
     * the caller looks at it.
     */
    private static SSmusicActivity mainScreen() throws InterruptedException {
        SSmusicActivity main = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /**
     * button2 is Android's id for an AlertDialog's negative button, so this always answers the
     * dialog the same way; only what the store reports can change the outcome. The idle afterwards
     * lets work posted by the click run before the caller checks the flags.
     */
    private static void removeAds(SSmusicActivity main) {
        main.findViewById(R.id.pro_layout).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void proStaysLockedWithTheUnpaidStoreAndOpensOnlyWhenTheStoreReportsItOwned() throws Exception {
        // The service is registered under the store's package with the BIND action filter, and
        // bindService is wired to the binder that InAppBillingService.onBind returns, so when the
        // app binds by that intent it reaches this in-process service.
        ComponentName store = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(store, Robolectric.setupService(InAppBillingService.class).onBind(null));
        // With no product ids the service reports nothing as owned, which is the unpaid case
        // checked first.
        InAppBillingService.setOwned();

        // Page 7 of the main pager is selected and the looper idled before removeAds clicks
        // pro_layout.
        SSmusicActivity main = mainScreen();
        ((ViewPager) main.findViewById(R.id.main_all_viewpager)).setCurrentItem(7);
        shadowOf(Looper.getMainLooper()).idle();
        removeAds(main);
        // The pro flag is checked in both stores the app writes it to, the ThemePrefs string
        // "soglacho_prover" and Preferences' PRO_VER; with nothing owned neither may turn true.
        assertFalse(ThemePrefs.getString(app, "soglacho_prover").equalsIgnoreCase("true"));
        assertFalse(Preferences.getInstance().getBoolean(Preferences.PrefKey.PRO_VER, false));

        // Same dialog flow and same button as before; only the store's answer changed, and now
        // both flags are set, so the unlock follows what the store reports as owned.
        InAppBillingService.setOwned("soglacho_prover");
        removeAds(main);
        assertEquals("true", ThemePrefs.getString(app, "soglacho_prover"));
        assertTrue(Preferences.getInstance().getBoolean(Preferences.PrefKey.PRO_VER, false));
        // The owned set lives in InAppBillingService's static state, so it is cleared here and
        // later tests in the same JVM start against an unpaid store.
        InAppBillingService.setOwned();
    }

    @Test
    public void theRatePromptsAnswerStopsItShowingSoBackThenLeaves() throws Exception {
        SSmusicActivity main = mainScreen();
        // The first back press on the main screen shows the rate prompt and does not finish the
        // activity.
        main.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertFalse(main.isFinishing());
        // The neutral answer is stored as click_later in the apprater preferences, which the next
        // main screen reads.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("click_later", false));

        // A fresh main screen after that answer: the count of shown dialogs stays the same across
        // back, so no prompt appears, and the activity finishes.
        SSmusicActivity again = mainScreen();
        int shown = ShadowDialog.getShownDialogs().size();
        again.onBackPressed();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(again.isFinishing());
    }

    @Test
    public void artDownloadStoresTheImageOfAnArtistThatHasOneAndSkipsOneThatHasNone() throws Exception {
        // buildLibrary fills the artist table from the media store before the download runs; both
        // listener callbacks stay empty because only the database result is checked.
        MediaLibraryUtils.buildLibrary(app, new PlaybackListener() {
            public void onPositionChanged(int position) {
            }

            public void onSeekRequested(int position) {
            }
        });
        File images = temp.newFolder("images");
        // Only "The Tides" gets an image file, a 2x2 PNG named after the artist; "Ana Vale" has
        // none, so the stub has nothing to serve for that artist.
        try (FileOutputStream out = new FileOutputStream(new File(images, "The Tides.png"))) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LastFmStubServer server = new LastFmStubServer(images, 0);
        try {
            // commit writes synchronously, unlike apply, so the base URL is already stored when
            // the service starts and reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(RetrofitClient.BASE_URL_KEY, server.baseUrl()).commit();
            PreferenceActivity settings = Robolectric.buildActivity(SettingsAlbumArtFragment.class).setup().get();
            android.preference.Preference artistArt = settings.findPreference("preference_key_artist_art");
            // The preference's click listener is called directly; it must start
            // ArtistArtDownloadService, and the intent it started is both checked and reused to
            // build the service, so the service sees exactly what the settings screen sent.
            artistArt.getOnPreferenceClickListener().onPreferenceClick(artistArt);
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(ArtistArtDownloadService.class.getName(), start.getComponent().getClassName());
            ServiceController<ArtistArtDownloadService> service = Robolectric.buildService(ArtistArtDownloadService.class, start).create().startCommand(0, 1);
            // The download does not finish within startCommand, so the test polls every 100 ms, at
            // most 300 times (about 30 seconds), until the service has stopped itself.
            for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(100);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            server.stop();
        }

        try (Cursor artists = MusicDatabase.getInstance(app).getDatabase().rawQuery(
                "SELECT artistName, artistAlbumArt FROM ArtistTable ORDER BY artistName", null)) {
            assertTrue(artists.moveToFirst());
            assertEquals("Ana Vale", artists.getString(0));
            assertFalse(artists.getString(1).startsWith("file://"));
            assertTrue(artists.moveToNext());
            assertEquals("The Tides", artists.getString(0));
            String art = artists.getString(1);
            assertTrue(art, art.startsWith("file://"));
            assertArrayEquals(Files.readAllBytes(new File(images, "The Tides.png").toPath()),
                    Files.readAllBytes(new File(art.substring("file://".length())).toPath()));
        }
    }

    @Test
    public void albumArtDownloadMakesTheCoverReadableFromTheAlbumArtUriAndAnEmptyAddressDoesNotThrow() throws Exception {
        File images = temp.newFolder("images");
        // The cover's file name pairs artist and album, "The Tides - Open Water".
        File cover = new File(images, "The Tides - Open Water.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LastFmStubServer server = new LastFmStubServer(images, 0);
        ServiceController<AlbumsArtDownloadService> service;
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(RetrofitClient.BASE_URL_KEY, server.baseUrl()).commit();
            // This service is built without an intent and polled the same way, up to 300 rounds of
            // 100 ms, until it stops itself.
            service = Robolectric.buildService(AlbumsArtDownloadService.class).create().startCommand(0, 1);
            for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(100);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            server.stop();
        }
        try (Cursor album = app.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "album=?", new String[]{"Open Water"}, null)) {
            assertTrue(album.moveToFirst());
            Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album.getLong(0));
            assertArrayEquals(Files.readAllBytes(cover.toPath()),
                    Okio.buffer(Okio.source(app.getContentResolver().openInputStream(art))).readByteArray());
            // the album screen, opened with the Albums tab's extras, shows the 2x2 cover, not the fallback
            // (Picasso's singleton would still hold the context and threads of an earlier test)
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            // EXTRA_IMAGE_URI carries MediaUris.getAlbumArtUri for the same album id, as a string.
            Intent open = new Intent(app, AlbumActivity.class).putExtra("EXTRA_ALBUM_ID", album.getLong(0))
                    .putExtra("EXTRA_ALBUM_NAME", "Open Water").putExtra("EXTRA_IMAGE_URI", MediaUris.getAlbumArtUri(album.getLong(0)).toString());
            ImageView banner = Robolectric.buildActivity(AlbumActivity.class, open).setup().get().findViewById(R.id.album_banner);
            // Picasso loads the image asynchronously, so waitFor polls until the banner holds a
            // BitmapDrawable exactly 2 pixels wide, the size of the downloaded cover.
            assertTrue(waitFor(() -> banner.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 2));
        }

        // The service is destroyed first; then, with an empty base URL stored, downloadAll has to
        // return 0 rather than throw.
        service.destroy();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(RetrofitClient.BASE_URL_KEY, "").commit();
        assertEquals(0, service.get().downloadAll());
    }
}
