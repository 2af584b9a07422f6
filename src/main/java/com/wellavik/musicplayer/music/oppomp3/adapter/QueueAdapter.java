/*
 * Shows the queue list it is given, which is shared rather than copied, so edits made here change
 * the owner's list too; rows can be dragged by a handle, swiped away or tapped to play. The
 * current index lives in the music service once the app is initialized and in the
 * CURRENT_SONG_POSITION preference before that, and getCurrentIndex and setCurrentIndex choose the
 * store on each call. The queue is saved to the database after each removal and when a dragged row
 * is dropped, not on every step of a drag.
 */
package com.wellavik.musicplayer.music.oppomp3.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.ItemTouchAdapter;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.ItemTouchViewHolder;
import com.wellavik.musicplayer.music.mp3.util.itemtouch.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Rows of the queue sheet. The list is the service's live queue when it runs, else the saved one;
 * moves and removals keep the current song's index pointing at the same song, and removing the
 * song playing plays the one that takes its place, or stops playback when none is left.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> implements ItemTouchAdapter, LabelProvider {

    private final ArrayList<Song> songs;
    private final OnStartDragListener dragListener;
    private final Common app;

    public QueueAdapter(Dialog dialog, Activity activity, ArrayList<Song> songs, OnStartDragListener dragListener) {
        this.songs = songs;
        this.dragListener = dragListener;
        this.app = (Common) activity.getApplicationContext();
    }

    /**
     * Falls back to 0 when no position was ever saved.
     */
    private int getCurrentIndex() {
        return app.isInitialized() ? app.getMusicService().getCurrentSongIndex()
                : Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
    }

    private void setCurrentIndex(int index) {
        if (app.isInitialized()) {
            app.getMusicService().setCurrentSongIndex(index);
        } else {
            Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, index);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty sheet.
        return songs == null ? 0 : songs.size();
    }

    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QueueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_drawer_list_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(QueueViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.titleView.setText(song.title);
        holder.artistView.setText(song.artist);
        // The current song stays fully opaque and the others are dimmed, so each bind reads the
        // index again.
        holder.itemView.setAlpha(position == getCurrentIndex() ? 1f : 0.6f);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The two rows trade places, and the index follows the current song. Example: with current
        // 3, dragging row 3 onto 4 sets the index to 4; dragging row 5 onto 3 puts the current
        // song at 5, so the index becomes 5.
        Collections.swap(songs, fromPosition, toPosition);
        int current = getCurrentIndex();
        if (current == fromPosition) {
            setCurrentIndex(toPosition);
        } else if (current == toPosition) {
            setCurrentIndex(fromPosition);
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Read before the removal, because it is compared with the removed position below.
        int current = getCurrentIndex();
        songs.remove(position);
        // Rows after the removed one shift up, so an index behind it drops by one. Example: with
        // current 5, removing 2 gives 4 and removing 7 keeps 5; removing 5 also keeps 5, which now
        // names the song that slid into that place.
        setCurrentIndex(position < current ? current - 1 : current);
        app.getMusicDatabase().saveQueue(songs);
        notifyItemRemoved(position);
        if (position == current && app.isInitialized() && songs.isEmpty()) {
            app.getMusicService().stop();
        } else if (position == current && app.isInitialized()) {
            // The modulo wraps to the first row when the last row was playing. Example: 4 songs
            // with current 3 removed leaves 3 songs, and 3 % 3 = 0.
            app.getMusicService().playSongAt(position % songs.size());
            // Redraws the new current row so it turns fully opaque.
            notifyItemChanged(position % songs.size());
        }
    }

    @Override
    public String getLabel(int position) {
        try {
            // A null or empty title throws inside the try and yields "-" instead of a first
            // character.
            return String.valueOf(songs.get(position).title.charAt(0));
        } catch (Exception e) {
            return "-";
        }
    }

    public class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchViewHolder {
        TextView titleView;
        TextView artistView;

        QueueViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.queue_song_title);
            artistView = view.findViewById(R.id.song_artist);
            ImageView dragHandle = view.findViewById(R.id.drag_handle);
            dragHandle.setOnTouchListener(this::onHandleTouch);
            view.setOnClickListener(this);
        }

        private boolean onHandleTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The drag starts as soon as the handle is touched, not after a long press.
                dragListener.startDrag(this);
            }
            // Returning false does not consume the touch, so the view still receives the event.
            return false;
        }

        @Override
        public void onItemSelected() {
            itemView.setAlpha(1f);
        }

        @Override
        public void onItemClear() {
            // Dropping a row saves the reordered queue once here, rather than on every onItemMove
            // step.
            app.getMusicDatabase().saveQueue(songs);
            itemView.setAlpha(getAdapterPosition() == getCurrentIndex() ? 1f : 0.6f);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (app.isInitialized()) {
                // A running service plays from its own queue; without one, the controller is
                // handed this list to start playback.
                app.getMusicService().playSongAt(position);
            } else {
                app.getPlaybackController().playFrom(songs, position);
            }
            // Redraws every row because the highlighted row changes and its old position is not
            // tracked.
            notifyDataSetChanged();
        }
    }
}
