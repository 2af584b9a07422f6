package com.wellavik.musicplayer.music.mp3.songCutter.Ringdroid;

/**
 * Storage types of a SongItem and the extra that hands a sound's content URI to ChooseContactActivity.
 */
public class RingdroidKeys {
    public static final String STORAGE_INTERNAL = "internal";
    public static final String STORAGE_EXTERNAL = "external";
    public static final String KEY_URI = "KEY_URI";
}
