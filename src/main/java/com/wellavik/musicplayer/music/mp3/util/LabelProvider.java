package com.wellavik.musicplayer.music.mp3.util;

/**
 * Gives the fast scroller's bubble the text for an adapter position.
 */
public interface LabelProvider {
    String getLabel(int position);
}
