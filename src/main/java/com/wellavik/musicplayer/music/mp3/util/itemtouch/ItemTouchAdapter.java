package com.wellavik.musicplayer.music.mp3.util.itemtouch;

/**
 * An adapter whose rows can be moved by drag and dismissed by swipe.
 */
public interface ItemTouchAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
