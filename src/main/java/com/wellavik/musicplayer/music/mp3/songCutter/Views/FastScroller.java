package com.wellavik.musicplayer.music.mp3.songCutter.Views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's fast scroller, for lists whose adapters are SectionTitleProviders.
 */
public class FastScroller extends com.wellavik.musicplayer.music.mp3.Views.FastScroller {
    public FastScroller(Context context) {
        super(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
