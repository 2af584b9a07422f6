package com.wellavik.musicplayer.music.mp3.fragments;

import com.wellavik.musicplayer.music.mp3.activities.AlbumDetailFragment;

/**
 * The songs of one artist (FROM_WHERE "ARTIST", SELECTION_VALUE the artist id, COVER_PATH its cover).
 */
public class ArtistDetailFragment extends AlbumDetailFragment {
}
