/*
 * Callbacks for playback position changes and for requests to seek to a position.
 */
package com.wellavik.musicplayer.music.mp3.listeners;

public interface PlaybackListener {
    public void onPositionChanged(int position);

    public void onSeekRequested(int position);
}
