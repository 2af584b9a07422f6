/*
 * Adds no behaviour to FastScroller; both constructors pass straight to the parent.
 */
package com.wellavik.musicplayer.music.mp3.Views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The fast scroller of the song list.
 */
public class FastScrollerSong extends FastScroller {

    public FastScrollerSong(Context context) {
        super(context);
    }

    public FastScrollerSong(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
