/*
 * Holds one album of the library: its media id, title, artist name and art location, all in public
 * fields set by the constructor.
 */
package com.wellavik.musicplayer.music.mp3.models;

public class Album {

    public long id;
    public String title;
    public String artist;
    public String albumArt;

    public Album(long id, String title, String artist, String albumArt) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.albumArt = albumArt;
    }
}
