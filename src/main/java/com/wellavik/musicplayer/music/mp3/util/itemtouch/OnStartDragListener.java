package com.wellavik.musicplayer.music.mp3.util.itemtouch;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row's drag handle is touched, so the drag can start.
 */
public interface OnStartDragListener {

    void startDrag(RecyclerView.ViewHolder viewHolder);
}
