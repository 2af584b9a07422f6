package com.wellavik.musicplayer.music.mp3.util.itemtouch;

/**
 * A row that shows when it is picked up and dropped.
 */
public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemClear();
}
