/*
 * Settings screen for the music library, loaded from R.xml.settings_music_library. Changing the
 * scan frequency resets a launch counter in the app's Preferences store. Tapping the rebuild entry
 * sets FIRST_LAUNCH to true and relaunches the app from its launcher intent.
 */
package com.wellavik.musicplayer.music.mp3.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.util.Preferences;

public class SettingsMusicLibraryFragment extends PreferenceActivity {
    private Preference rebuildLibraryPreference;
    private ListPreference scanFrequencyPreference;

    private boolean restartApp(Preference preference) {
        // The flag is written before the restart so the relaunched app reads it as true.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, true);
        Context context = getBaseContext();
        Intent restartIntent = context.getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // NEW_TASK is added because the start comes from the base context. CLEAR_TOP removes
        // activities above the launcher activity, and NO_HISTORY keeps the launched activity out
        // of the back stack once the user leaves it.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // This screen finishes first, then the launcher activity is started in its place.
        finish();
        startActivity(restartIntent);
        return false;
    }

    private static boolean onScanFrequencyChanged(Preference preference, Object o) {
        // Any newly chosen value resets LAUNCH_COUNT to 0, whatever the value is.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, 0);
        // Returning true lets the ListPreference store the newly chosen value.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_music_library);


        scanFrequencyPreference = (ListPreference) getPreferenceManager()
                .findPreference("preference_key_scan_frequency");
        scanFrequencyPreference.setOnPreferenceChangeListener((preference, o) -> onScanFrequencyChanged(preference, o));

        rebuildLibraryPreference = getPreferenceManager()
                .findPreference("preference_key_rebuild_music_library");

        rebuildLibraryPreference.setOnPreferenceClickListener(this::restartApp);

    }
}
