/*
 * Holds one song picked from a list by position and exposes its fields. Every getter reads the
 * Song set by load, so load must run first; before that the getters throw NullPointerException.
 */
package com.wellavik.musicplayer.music.mp3.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.wellavik.musicplayer.music.mp3.models.Song;

import java.util.List;

/**
 * The library data of one now-playing page's song.
 */
public class SongInfo {
    private Song song;
    private Bitmap albumArt;

    public void load(Context context, List<Song> songs, int position) {
        // Throws IndexOutOfBoundsException when position is outside the list.
        song = songs.get(position);
    }

    public long getId() {
        return song.id;
    }

    public String getTitle() {
        return song.title;
    }

    public String getArtist() {
        return song.artist;
    }

    public String getAlbum() {
        return song.album;
    }

    public String getPath() {
        return song.path;
    }

    public String getAlbumArtUri() {
        // The art URI is built by MediaUris from the album id, not from the song's file path.
        return MediaUris.getAlbumArtUri(song.albumId).toString();
    }

    public void setAlbumArt(Bitmap albumArt) {
        this.albumArt = albumArt;
    }
}
