/*
 * Shows artists as a grid of cells, each giving the artist's name and pluralised track and album
 * counts. The list arrives through setArtists, which swaps in the new list and redraws every cell;
 * until then the grid is empty. Tapping a cell looks up that artist's songs, starts playback from
 * the first one and broadcasts an intent so the now-playing screen can refresh its song list.
 * getLabel gives a one-character label per position, taken from the artist name.
 */
package com.wellavik.musicplayer.music.mp3.artist;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.Artist;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;

import java.util.ArrayList;

public class ArtistGridAdapter extends RecyclerView.Adapter  implements LabelProvider {
    /**
     * Application object cast to Common; clicks use it to reach the playback controller.
     */
    private Common app;
    private Context context;
    private ArrayList<Artist> artists;

    public ArtistGridAdapter(Context context) {
        super();
        this.context = context;
        // Gets the application through the static Common.getAppContext() rather than through the
        // context passed in, which is kept only for string lookups and broadcasts.
        app = (Common) Common.getAppContext().getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // Stays zero until setArtists gives a non-null list, so no cell is bound before data
        // exists.
        return artists != null ? artists.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Every viewType gets the same cell layout; attachToRoot is false because RecyclerView
     * attaches the view itself.
     */
    public GridViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_sv, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((GridViewHolder) viewHolder, position);
    }

    /**
     * Positions index artists directly because the grid has no header row; the subtitle puts the
     * track string first, then " | ", then the album string.
     */
    public void bindItem(GridViewHolder vh, int position) {
        vh.title.setText(artists.get(position).name);
        String num_track = MediaUris.getPluralString(context, R.plurals.Ntracks, artists.get(position).trackCount);
        String num_alb = MediaUris.getPluralString(context.getApplicationContext(), R.plurals.Nalbums, artists.get(position).albumCount);
        vh.subtitle.setText(num_track + " | " + num_alb);
    }


    class GridViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView title;
        private TextView subtitle;

        public GridViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.gridViewTitleText);
            this.subtitle = view.findViewById(R.id.gridViewSubText);
            title.setTypeface(FontUtils.getTypeface(view.getContext().getApplicationContext(), "Futura-Book-Font"));
            subtitle.setTypeface(FontUtils.getTypeface(view.getContext().getApplicationContext(), "Futura-Book-Font"));
            // The holder listens for taps on the whole cell, so onClick can look up its row
            // through getAdapterPosition().
            view.setOnClickListener(this);
        }

        /**
         * Indexes artists with getAdapterPosition() directly, with no header offset. An artist with no songs does
         * nothing: no playback and no broadcast.
         */
        @Override
        public void onClick(View v) {
            ArrayList<Song> songs = MediaLibraryUtils.getSongs("ARTIST", String.valueOf(artists.get(getAdapterPosition()).id));
            if (songs.size()>0){
                app.getPlaybackController().playFrom(songs, 0);
                Intent in = new Intent("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
                in.putExtra("CHANGE_LIST_SONG",true);
                context.sendBroadcast(in);
            }
        }
    }

    /**
     * Keeps the caller's list object itself and redraws all cells; null empties the grid.
     */
    public void setArtists(ArrayList<Artist> artists) {
        this.artists = artists;
        notifyDataSetChanged();
    }
    @Override
    public String getLabel(int position) {
        // Any failure, such as an empty name or a position out of range, is printed and "-" is
        // returned; for example "Beck" gives "B".
        try {
            return String.valueOf(artists.get(position).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }
}
