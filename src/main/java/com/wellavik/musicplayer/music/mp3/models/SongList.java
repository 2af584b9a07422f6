/*
 * Serializable holder for a list of songs; getSongs returns the very list object given to the
 * constructor, not a copy.
 */
package com.wellavik.musicplayer.music.mp3.models;

import java.io.Serializable;
import java.util.ArrayList;

public class SongList implements Serializable {

	private ArrayList<Song> songs;

	public SongList(ArrayList<Song> songs) {
		this.songs = songs;
	}

	public ArrayList<Song> getSongs() {
		return songs;
	}
}
