/*
 * updateData replaces the whole song list and refreshes every row. Each bind copies the title and
 * artist of the song at that position into the holder's two text views.
 */
package com.wellavik.musicplayer.music.mp3.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.models.Song;

import java.util.ArrayList;

/**
 * One page-wide row per queued song (title and artist) for the bottom bar's snapping list.
 */
public class NowPlayingBarAdapter extends RecyclerView.Adapter<NowPlayingBarAdapter.ItemHolder> {

    private Context context;
    /**
     * Starts empty, so getItemCount returns 0 before the first updateData.
     */
    private ArrayList<Song> songs = new ArrayList<>();

    public NowPlayingBarAdapter(Fragment fragment, Context context) {
        this.context = context;
    }

    public void updateData(ArrayList<Song> songs) {
        // null becomes an empty list, so counting and binding never see null. A non-null list is
        // kept by reference, not copied.
        this.songs = songs == null ? new ArrayList<Song>() : songs;
        // Every row is rebound, since no finer change information is given.
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; the parent is passed
        // only for layout parameters.
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.now_playing_bar_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView artist;

        ItemHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, so binding only sets text.
            title = itemView.findViewById(R.id.bar_song_title);
            artist = itemView.findViewById(R.id.bar_song_artist);
        }
    }
}
