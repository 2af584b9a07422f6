/*
 * Holds one artist, as SearchActivity builds it from ArtistTable: id, name, image URI, and its
 * track and album counts.
 */
package com.wellavik.musicplayer.music.mp3.models;

public class Artist {

    public long id;
    public String name;
    public String imageUri;
    public int trackCount;
    public int albumCount;

    public Artist(long id, String name, String imageUri, int trackCount, int albumCount) {
        this.id = id;
        this.name = name;
        this.imageUri = imageUri;
        this.trackCount = trackCount;
        this.albumCount = albumCount;
    }
}
