/*
 * Binds a list of songs to rows and shows the visualizer on the row whose songId equals playingId.
 * refresh, which updateSongs also calls, reads playingId from the music service. A tap sets
 * playingId directly after handing the whole list and the tapped position to the playback
 * controller. Every change redraws all rows with notifyDataSetChanged.
 */
package com.wellavik.musicplayer.music.oppomp3.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.Song;

import java.util.ArrayList;

/**
 * Song rows of the album screen and of the artist page. A tap plays the list from that song; the
 * song now playing shows the visualizer.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.SongViewHolder> {
    private Context context;
    private Common app;
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * -1 marks no row; it is compared with Song.songId in onBindViewHolder.
     */
    private long playingId = -1;

    public AlbumAdapter(Context context) {
        this.context = context;
        this.app = (Common) context.getApplicationContext();
    }

    public void updateSongs(ArrayList<Song> songs) {
        // A null list becomes an empty one so that getItemCount never dereferences null; a
        // non-null list is kept by reference.
        this.songs = songs != null ? songs : new ArrayList<Song>();
        refresh();
    }

    /** Marks the song now playing again. */
    public void refresh() {
        // Before the app reports it is initialized there is no service to ask, so no row is
        // marked.
        Song current = app.isInitialized() ? app.getMusicService().getCurrentSong() : null;
        playingId = current != null ? current.songId : -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_item_song_page_pro, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.subTitle.setText(song.artist);
        holder.visualizer.setVisibility(song.songId == playingId ? View.VISIBLE : View.GONE);
    }

    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, subTitle;
        View visualizer;

        SongViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.listViewTitleText);
            subTitle = v.findViewById(R.id.listViewSubText);
            visualizer = v.findViewById(R.id.visualizer);
            // These two views are fixed for every row here, so they are set once when the holder
            // is created rather than on each bind.
            v.findViewById(R.id.image_song_default).setVisibility(View.VISIBLE);
            v.findViewById(R.id.select_song).setVisibility(View.GONE);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row being removed or not yet laid out reports NO_POSITION (-1), so the tap is
            // ignored.
            if (getAdapterPosition() < 0) return;
            app.getPlaybackController().playFrom(songs, getAdapterPosition());
            // Set from the tapped song at once instead of being read back from the service, so the
            // visualizer moves in this same redraw.
            playingId = songs.get(getAdapterPosition()).songId;
            notifyDataSetChanged();
        }
    }
}
