/*
 * Binds SongItem titles and artists to rows and hands taps back to the owning
 * RingdroidSelectActivity by position, while also giving the fast scroller an upper-case first
 * letter per row. The item list can be replaced at any time through setItems and may be null,
 * which shows an empty list.
 */
package com.wellavik.musicplayer.music.mp3.songCutter.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.songCutter.Views.SectionTitleProvider;
import com.wellavik.musicplayer.music.mp3.songCutter.activities.RingdroidSelectActivity;
import com.wellavik.musicplayer.music.mp3.songCutter.models.SongItem;

import java.util.ArrayList;

/**
 * The song cutter's list: title and artist per row; a tap opens the song in the editor.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ItemHolder> implements SectionTitleProvider {
    private final RingdroidSelectActivity activity;
    private ArrayList<SongItem> items;

    public SongListAdapter(RingdroidSelectActivity activity, ArrayList<SongItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Replaces the list reference itself and redraws every row, since no per-item change is known.
     */
    public void setItems(ArrayList<SongItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_sub_browser_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.title.setText(items.get(position).title);
        holder.artist.setText(items.get(position).artist);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public String getSectionTitle(int position) {
        String title = items.get(position).title;
        // The first character upper-cased, e.g. "abba" gives "A"; a null or empty title gives "-".
        return title == null || title.isEmpty() ? "-" : title.substring(0, 1).toUpperCase();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        TextView title, artist;

        ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.listViewTitleText);
            artist = view.findViewById(R.id.listViewSubText);
            // The shared row layout has an overflow button that this list hides.
            view.findViewById(R.id.listViewOverflow).setVisibility(View.GONE);
            // The position is read at tap time rather than bind time, so it stays right after rows
            // move.
            view.setOnClickListener(v -> activity.onSongClick(getAdapterPosition()));
        }
    }
}
