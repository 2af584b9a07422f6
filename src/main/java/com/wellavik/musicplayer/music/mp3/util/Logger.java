/*
 * Sends debug and error messages to the Android log under one tag, turning a null message into
 * "null".
 */
package com.wellavik.musicplayer.music.mp3.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "MusicPlayer";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
