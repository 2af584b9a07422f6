/*
 * Single-method callback invoked to signal that a refresh is wanted.
 */
package com.wellavik.musicplayer.music.mp3.listeners;

public interface RefreshListener {

	void onRefresh();

}
