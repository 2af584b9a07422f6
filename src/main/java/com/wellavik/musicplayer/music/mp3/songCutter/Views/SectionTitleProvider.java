package com.wellavik.musicplayer.music.mp3.songCutter.Views;

import com.wellavik.musicplayer.music.mp3.util.LabelProvider;

/**
 * An adapter that names the section of a position; the FastScroller bubble shows it.
 */
public interface SectionTitleProvider extends LabelProvider {
    String getSectionTitle(int position);

    @Override
    default String getLabel(int position) {
        return getSectionTitle(position);
    }
}
