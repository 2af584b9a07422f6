/*
 * Shows songs by title and artist for the edge panel, dims the one the music service is playing,
 * and on a tap starts playback of the whole list from that row. Built with fromEdge true, it then
 * also starts MainService with an update action. Labels for a fast scroller come from the first
 * character of each title, case kept.
 */
package com.wellavik.musicplayer.music.mp3.songs;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;

import java.util.ArrayList;

/**
 * Plain song list of the edge panel: a tap plays the list from that song. With fromEdge set, the
 * panel is asked to refresh its now-playing header afterwards.
 */
public class EdgeSongAdapter extends RecyclerView.Adapter<EdgeSongAdapter.SongViewHolder> implements LabelProvider {
    private Context context;
    private Common app;
    private boolean fromEdge;
    private ArrayList<Song> songs = new ArrayList<>();

    public EdgeSongAdapter(Context context, boolean fromEdge) {
        this.context = context;
        this.fromEdge = fromEdge;
        // The application object is cast to Common, which gives access to the music service and
        // the playback controller.
        app = (Common) context.getApplicationContext();
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The list starts empty, so the count is 0 until setSongs is called.
        return songs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_song_sv, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.subTitle.setText(song.artist);
        // The service is read only after isInitialized; songs are matched by songId, and the
        // playing one is drawn at 60% opacity.
        boolean playing = app.isInitialized() && app.getMusicService().getCurrentSong() != null
                && app.getMusicService().getCurrentSong().songId == song.songId;
        // Alpha is set on every bind, so a recycled row never keeps the dim of a song it showed
        // before.
        holder.title.setAlpha(playing ? 0.6f : 1f);
    }

    @Override
    public String getLabel(int position) {
        String title = songs.get(position).title;
        // The letter keeps its case; a null or empty title gives "-".
        return title == null || title.isEmpty() ? "-" : title.substring(0, 1);
    }

    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView subTitle;

        SongViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.song_title_sv);
            subTitle = view.findViewById(R.id.song_artist_sv);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The list is copied before it is handed over, so a later setSongs on this adapter
            // does not change the list given here.
            app.getPlaybackController().playFrom(new ArrayList<>(songs), getAdapterPosition());
            if (fromEdge) {
                Intent intent = new Intent(context, MainService.class);
                // After the play request, the panel's service is started with this action.
                intent.setAction("UP_DATE_SV_UI");
                context.startService(intent);
            }
        }
    }
}
