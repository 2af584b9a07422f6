/*
 * A RecyclerView scroll listener that overrides nothing, so it keeps the base class's no-op
 * callbacks.
 */
package com.wellavik.musicplayer.music.mp3.util;

import android.support.v7.widget.RecyclerView;

public class ScrollListener extends RecyclerView.OnScrollListener {
}
