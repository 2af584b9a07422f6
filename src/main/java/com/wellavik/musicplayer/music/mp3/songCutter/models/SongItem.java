package com.wellavik.musicplayer.music.mp3.songCutter.models;

/**
 * One sound of the media store as the song cutter lists it; storageType is a RingdroidKeys value.
 */
public class SongItem {
    public String id, path, title, artist, storageType;

    public SongItem(String id, String path, String title, String artist, String storageType) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.storageType = storageType;
    }
}
