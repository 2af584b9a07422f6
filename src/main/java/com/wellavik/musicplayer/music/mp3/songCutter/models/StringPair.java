/*
 * Holds two public, mutable strings that are passed around as one value.
 */
package com.wellavik.musicplayer.music.mp3.songCutter.models;

public class StringPair {
    public String first, second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
