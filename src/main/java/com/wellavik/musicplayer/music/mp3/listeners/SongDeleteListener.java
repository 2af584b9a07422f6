/*
 * Single-method callback invoked after a song has been deleted.
 */
package com.wellavik.musicplayer.music.mp3.listeners;

public interface SongDeleteListener {

    public void onSongDeleted();

}
