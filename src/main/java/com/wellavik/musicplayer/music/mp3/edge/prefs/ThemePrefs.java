package com.wellavik.musicplayer.music.mp3.edge.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Theme and edge-panel settings, one preferences file for the app and the edge service.
 * An unset int reads as -1993, an unset string as "".
 */
public class ThemePrefs {
    private static final String PREFS_NAME = "theme_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, -1993);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    // Images are stored as Base64 strings; null when none is stored.
    public static byte[] getImageData(Context context, String key) {
        String data = getString(context, key);
        return data.isEmpty() ? null : Base64.decode(data, Base64.DEFAULT);
    }
}
