/*
 * Serializable, cloneable record of one track's media-library metadata, kept in public fields that
 * callers read and write directly. The constructor copies the same value into both songId and id.
 * Album art is not stored; getAlbumArt loads it from MediaStore on each call using albumId.
 */
package com.wellavik.musicplayer.music.mp3.models;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

import java.io.Serializable;

public class Song implements Serializable, Cloneable {

    public long songId;
    public long id;
    public String title;
    public String album;
    public long albumId;
    public String artist;
    public long artistId;
    public String path;
    public int trackNumber;
    public long duration;

    public Song(long songId, String title, String album, long albumId, String artist,
                long artistId, String path, int trackNumber, long duration) {
        this.songId = songId;
        this.id = songId;
        this.title = title;
        this.album = album;
        this.albumId = albumId;
        this.artist = artist;
        this.artistId = artistId;
        this.path = path;
        this.trackNumber = trackNumber;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Decodes the full bitmap through the application's content resolver on the calling thread;
     * any exception yields null, so callers must handle a null result.
     */
    public Bitmap getAlbumArt() {
        try {
            return MediaStore.Images.Media.getBitmap(Common.getAppContext().getContentResolver(), MediaUris.getAlbumArtUri(albumId));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shallow copy through Object.clone: the numeric fields are copied and the String fields are
     * shared, which is harmless because Strings are immutable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
