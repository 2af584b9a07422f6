/*
 * Inflates the settings_appearance preferences and connects four of them by key. Tab order opens
 * TabOrderDialogFragment. The custom background launches the system document picker. Alpha and
 * default background write straight into ThemePrefs. A picked image arrives in onActivityResult.
 * There the URI gets a persistable read grant and is stored as IMAGE_MUSIC_LAYOUT_URI. The same
 * IMAGE_MUSIC_LAYOUT value of 0 is written on both the pick and the reset paths; they differ in
 * whether the URI is set or cleared.
 */
package com.wellavik.musicplayer.music.mp3.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;

/**
 * Despite its name, this is a PreferenceActivity: the startup tab ("preference_key_startup_screen",
 * read by MainActivity), the tab order, and the main screen's background kept in ThemePrefs.
 */
public class SettingsAppearanceFragment extends PreferenceActivity {
    /**
     * Request code that onActivityResult uses to recognise the picker's result.
     */
    private static final int PICK_BACKGROUND = 51;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_appearance);

        // Returning true marks the click as handled, so no default action follows.
        findPreference("preference_key_tab_order").setOnPreferenceClickListener(preference -> {
            new TabOrderDialogFragment().show(getFragmentManager(), "TAB_ORDER");
            return true;
        });
        findPreference("preference_key_custom_background").setOnPreferenceClickListener(preference -> {
            // ACTION_OPEN_DOCUMENT is used because only its URIs accept
            // takePersistableUriPermission.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_BACKGROUND);
            return true;
        });
        findPreference("preference_key_background_alpha").setOnPreferenceChangeListener((preference, value) -> {
            // The new value is cast to String and parsed as an int before it is stored, so it must
            // be numeric text.
            ThemePrefs.putInt(this, "ALPHA_MUSIC_LAYOUT", Integer.parseInt((String) value));
            return true;
        });
        findPreference("preference_key_default_background").setOnPreferenceClickListener(preference -> {
            // Reset writes mode 0 and empties both the URI and the bitmap entries.
            ThemePrefs.putInt(this, "IMAGE_MUSIC_LAYOUT", 0);
            ThemePrefs.putString(this, "IMAGE_MUSIC_LAYOUT_URI", "");
            ThemePrefs.putString(this, "IMAGE_MUSIC_LAYOUT_BITMAP", "");
            return true;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, changes nothing.
        if (requestCode == PICK_BACKGROUND && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The grant lets the image be read after the app restarts, not only during this
            // result.
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ThemePrefs.putInt(this, "IMAGE_MUSIC_LAYOUT", 0);
            ThemePrefs.putString(this, "IMAGE_MUSIC_LAYOUT_URI", data.getData().toString());
        }
    }
}
