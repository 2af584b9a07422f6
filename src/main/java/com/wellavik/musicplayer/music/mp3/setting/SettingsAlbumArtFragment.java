/*
 * Builds a preference screen from R.xml.settings_album_art whose two entries start the artist-art
 * and album-art download services when tapped. onCreate looks up each entry by key and attaches a
 * click listener that sends an explicit startService intent.
 */
package com.wellavik.musicplayer.music.mp3.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.services.AlbumsArtDownloadService;
import com.wellavik.musicplayer.music.mp3.services.ArtistArtDownloadService;

public class SettingsAlbumArtFragment extends PreferenceActivity {
    private PreferenceManager preferenceManager;
    private Preference artistArtPreference;
    private Preference albumArtPreference;

    private boolean downloadAlbumArt(Preference preference) {
        Intent resumeIntent = new Intent(this, AlbumsArtDownloadService.class);
        // Starting the service is the only action here; nothing in this screen stops it.
        startService(resumeIntent);
        // Returning false reports the click as not handled, so the preference's default click
        // handling still runs.
        return false;
    }


    private boolean downloadArtistArt(Preference preference) {
        Intent resumeIntent = new Intent(this,ArtistArtDownloadService.class);
        startService(resumeIntent);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_album_art);
        preferenceManager = this.getPreferenceManager();
        // Both keys must exist in the XML; findPreference returns null for a missing key, and the
        // listener calls below would then throw.
        artistArtPreference = preferenceManager.findPreference(
                "preference_key_artist_art");
        albumArtPreference = preferenceManager.findPreference("preference_key_download_album_art");

        artistArtPreference.setOnPreferenceClickListener(this::downloadArtistArt);

        albumArtPreference.setOnPreferenceClickListener(this::downloadAlbumArt);
    }
}
