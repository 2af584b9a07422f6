package com.wellavik.musicplayer.music.mp3.models;

import java.io.Serializable;

public class Song implements Serializable, Cloneable {

    public long songId;
    public String title;
    public String artist;
    public long albumId;
    public String album;
    public long duration;
    public String path;
    public int trackNumber;
    public long dateAdded;

    public Song(long songId, String title, String artist, long albumId, String album,
                long duration, String path, int trackNumber, long dateAdded) {
        this.songId = songId;
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
        this.album = album;
        this.duration = duration;
        this.path = path;
        this.trackNumber = trackNumber;
        this.dateAdded = dateAdded;
    }

    /**
     * Song implements Cloneable, so Object.clone will not throw. The copy shares the same String
     * instances; all other fields are primitives.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
