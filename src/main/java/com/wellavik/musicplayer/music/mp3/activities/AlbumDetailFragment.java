/*
 * Reads its argument bundle in onCreateView, so arguments must be set before the view is created.
 * It fetches the songs through MediaLibraryUtils.getSongs, fills the header, loads the cover with
 * the image loader, and lists the songs with a SongListAdapter. close removes the fragment from
 * the screen.
 */
package com.wellavik.musicplayer.music.mp3.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

import java.util.ArrayList;

/**
 * The songs of one album laid over the screen that adds it. Arguments: HEADER_TITLE,
 * HEADER_SUB_TITLE, FROM_WHERE (a MediaLibraryUtils category), SELECTION_VALUE (its id) and
 * optionally COVER_PATH; without it the first song's album art is the cover.
 */
public class AlbumDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_detail, container, false);
        Bundle args = getArguments();
        // SELECTION_VALUE is read as a long and passed as its decimal string; a missing key gives
        // 0, passed as "0".
        ArrayList<Song> songs = MediaLibraryUtils.getSongs(args.getString("FROM_WHERE"), String.valueOf(args.getLong("SELECTION_VALUE")));

        ((TextView) view.findViewById(R.id.detail_title)).setText(args.getString("HEADER_TITLE"));
        ((TextView) view.findViewById(R.id.detail_sub_title)).setText(args.getString("HEADER_SUB_TITLE"));
        String cover = args.getString("COVER_PATH");
        // The album-art fallback needs at least one song. With no songs and no COVER_PATH, no
        // image is loaded into the cover view.
        if (cover == null && !songs.isEmpty()) {
            cover = MediaUris.getAlbumArtUri(songs.get(0).albumId).toString();
        }
        if (cover != null) {
            ImageLoader.getInstance().displayImage(cover, (ImageView) view.findViewById(R.id.detail_cover));
        }

        RecyclerView list = view.findViewById(R.id.detail_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new SongListAdapter(getActivity(), songs, null));
        return view;
    }

    /** Takes this page off the screen with a fade. */
    public void close() {
        if (isAdded()) {
            // No enter animation, and fade_out as the exit. commitAllowingStateLoss lets the
            // removal go through even after the activity has saved its state, instead of throwing.
            // The isAdded check skips the transaction when the fragment is not attached.
            getFragmentManager().beginTransaction().setCustomAnimations(0, R.anim.fade_out)
                    .remove(this).commitAllowingStateLoss();
        }
    }
}
