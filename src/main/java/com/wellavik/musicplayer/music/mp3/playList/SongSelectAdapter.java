/*
 * Lists songs with a radio button on each row for picking several songs, and keeps the picks in
 * the public selectedSongs list. A song counts as picked when a selected song has the same title,
 * ignoring case, so songs that share a title are checked and unchecked together. setSongs replaces
 * the rows, a row click toggles its pick and redraws all rows, and getSectionTitle gives the first
 * letter of each title for a scroller.
 */
package com.wellavik.musicplayer.music.mp3.playList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.songCutter.Views.SectionTitleProvider;

import java.util.ArrayList;

public class SongSelectAdapter extends RecyclerView.Adapter implements SectionTitleProvider {
    private ArrayList<Song> songs;
    private MusicDatabase songManager;
    /**
     * Public and changed in place by row clicks; setSongs does not clear it, so picks carry over
     * by title.
     */
    public ArrayList<Song> selectedSongs;
    long playlistId;

    public SongSelectAdapter(long playlistId, Context context) {
        this.playlistId = playlistId;
        this.songs = new ArrayList();
        this.selectedSongs = new ArrayList();
        // Gets the shared database instance for this context.
        this.songManager = MusicDatabase.getInstance(context);
    }

    @Override
    public int getItemCount() {
        // After setSongs(null) the count is 0, so no row is bound.
        return songs == null ? 0 : songs.size();
    }

    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_songs_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSongView((SongViewHolder) holder, position);
    }

    public void bindSongView(SongViewHolder holder, int position) {
        holder.titleView.setText(songs.get(position).title);
        holder.artistView.setText(songs.get(position).artist);
        int i;

        i = 0;

        // A song is shown as checked when a selected song has the same title
        while (i < selectedSongs.size()) {

            // For example, a selected song titled "Intro" checks a row titled "intro". The scan
            // runs once per bind, so each bind costs time in line with the number of picks.
            if (selectedSongs.get(i).title.equalsIgnoreCase(songs.get(position).title)) {
                holder.checkBox.setChecked(true);
                return;
            }
            i++;
        }
        // Needed because holders are reused; a row that had been checked would otherwise keep its
        // tick.
        holder.checkBox.setChecked(false);
    }

    public void setSongs(ArrayList<Song> songs) {
        // Redraws every row, and checks against the current picks.
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createSongViewHolder(viewGroup, viewType);
    }

    @Override
    public String getSectionTitle(int position) {
        try {
            // An empty or null title throws here and is caught, so the title becomes "-".
            return String.valueOf(this.songs.get(position).title.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView artistView;
        private RadioButton checkBox;
        private TextView titleView;

        public SongViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.song_name);
            this.artistView = itemView.findViewById(R.id.song_artist);
            this.checkBox = itemView.findViewById(R.id.song_check);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View row) {
            // When getAdapterPosition() returns NO_POSITION the click is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // The row's current tick decides the direction of the toggle.
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    for (int i = 0; i < selectedSongs.size(); i++) {
                        if (selectedSongs.get(i).title.equalsIgnoreCase(songs.get(getAdapterPosition()).title)) {
                            // Only the first pick with a matching title is removed; the loop stops
                            // there.
                            selectedSongs.remove(i);
                            break;
                        }
                    }
                } else {
                    checkBox.setChecked(true);
                    selectedSongs.add(songs.get(getAdapterPosition()));
                }
                // Redraws every row, so other rows with the same title follow the new state.
                SongSelectAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
