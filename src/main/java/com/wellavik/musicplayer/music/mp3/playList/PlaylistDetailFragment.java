package com.wellavik.musicplayer.music.mp3.playList;

import com.wellavik.musicplayer.music.mp3.activities.AlbumDetailFragment;

/**
 * The songs of one playlist (FROM_WHERE "PLAYLISTS", SELECTION_VALUE the playlist id).
 */
public class PlaylistDetailFragment extends AlbumDetailFragment {
}
