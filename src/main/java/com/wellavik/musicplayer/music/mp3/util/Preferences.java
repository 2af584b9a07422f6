/*
 * Wraps the app's default SharedPreferences in typed getters and setters. The PrefKey overloads
 * store under the constant's name(), so the String-keyed and PrefKey-keyed methods share one key
 * space. Every read fetches the preferences again from the application context held by Common, and
 * every write goes through apply().
 */
package com.wellavik.musicplayer.music.mp3.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellavik.musicplayer.music.mp3.Common;

/**
 * App settings in the default SharedPreferences. A PrefKey is stored under its name; a hidden
 * folder is stored under its path as "hide" or "show".
 */
public class Preferences {

    /**
     * Values are stored under name(), so renaming or removing a constant leaves any value saved
     * under the old name unread.
     */
    public enum PrefKey {
        ALBUM_SORT_ORDER, ALBUM_SORT_TYPE, ARTIST_SORT_ORDER, ARTIST_SORT_TYPE, GENRE_SORT_ORDER,
        GENRE_SORT_TYPE, SONG_SORT_ORDER, SONG_SORT_TYPE, SONG_SORT_ORDER_FAV, SONG_SORT_ORDER_GENRE,
        CURRENT_SONG_POSITION, SONG_CURRENT_SEEK_DURATION, SONG_TOTAL_SEEK_DURATION, SHUFFLE_MODE,
        REPEAT_MODE, REPEAT_COUNT, NEED_COUNT, RECENTLY_ADDED_WEEKS, LAST_PAGE_USED, LAUNCH_COUNT,
        FIRST_LAUNCH, FIST_USER_GUIDE, SORRY_USER, CREATE_DEF_THEME, FADE_VOLUME_EFFECT, SHOW_ON_LOCK,
        PRO_VER, NUM_SONG_PATH, TITLES, FLOAT_ALPHA, BG_OPA
    }

    private static Preferences instance;

    /**
     * Created on the first call and reused after that; it holds no Context of its own because
     * prefs() resolves the application context each time.
     */
    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    /**
     * Looked up on every call rather than cached, so Common.getAppContext() must be usable before
     * any read or write.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Common.getAppContext());
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a get
        // that follows already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // An unset key reads as an empty string; this overload takes no other default.
        return prefs().getString(key, "");
    }

    public void putValue(String key, String value) {
        putString(key, value);
    }

    public String getValue(String key) {
        return getString(key);
    }

    public String getFolderValue(String path) {
        return getString(path);
    }

    public void putString(PrefKey key, String value) {
        putString(key.name(), value);
    }

    /**
     * A key must be read with the type it was written with; SharedPreferences throws
     * ClassCastException otherwise, for example when an int stored by putInt is read here.
     */
    public String getString(PrefKey key, String def) {
        return prefs().getString(key.name(), def);
    }

    public String getString(PrefKey key) {
        return getString(key.name());
    }

    public void putInt(PrefKey key, int value) {
        prefs().edit().putInt(key.name(), value).apply();
    }

    public int getInt(PrefKey key, int def) {
        return prefs().getInt(key.name(), def);
    }

    public int getIntValue(PrefKey key) {
        return getInt(key, 0);
    }

    public void putBoolean(PrefKey key, boolean value) {
        prefs().edit().putBoolean(key.name(), value).apply();
    }

    public boolean getBoolean(PrefKey key, boolean def) {
        return prefs().getBoolean(key.name(), def);
    }

    /**
     * put, set and get only forward to the typed methods above and write the same keys.
     */
    public void put(PrefKey key, String value) {
        putString(key, value);
    }

    public void put(PrefKey key, int value) {
        putInt(key, value);
    }

    public void set(PrefKey key, int value) {
        putInt(key, value);
    }

    public void set(PrefKey key, boolean value) {
        putBoolean(key, value);
    }

    public String get(PrefKey key, String def) {
        return getString(key, def);
    }
}
