/*
 * Callback for a click on the list item at a given position.
 */
package com.wellavik.musicplayer.music.mp3.listeners;

import android.view.View;

public interface ItemClickListener {

	void onItemClick(View view, int position);

}
