/*
 * Holds one genre, as SearchActivity builds it from GenresTable: id, name, image URI, and its
 * album and song counts.
 */
package com.wellavik.musicplayer.music.mp3.models;

public class Genre {

    public long id;
    public String name;
    public String imageUri;
    public int albumCount;
    public int songCount;

    public Genre(long id, String name, String imageUri, int albumCount, int songCount) {
        this.id = id;
        this.name = name;
        this.imageUri = imageUri;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }
}
