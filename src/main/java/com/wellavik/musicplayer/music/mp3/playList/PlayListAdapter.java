/*
 * Lists playlist names in a RecyclerView and plays a playlist when its row is tapped. Until
 * setPlaylists supplies a list, the adapter reports zero items. getLabel gives the first letter of
 * a name for the LabelProvider. A tap loads the playlist's songs by id, starts playback from the
 * first song, and broadcasts an intent so the now-playing UI can refresh.
 */
package com.wellavik.musicplayer.music.mp3.playList;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.NumberLabel;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;

import java.util.ArrayList;

public class PlayListAdapter extends RecyclerView.Adapter implements LabelProvider {
    Context context;
    private ArrayList<NumberLabel> playlists;

    public PlayListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return playlists != null ? playlists.size() : 0;
    }

    public PlayListViewHolder createPlayListViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false);
        return new PlayListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaylistViewHolder((PlayListViewHolder) holder, position);
    }

    public void bindPlaylistViewHolder(PlayListViewHolder holder, int position) {
        holder.titleView.setText(playlists.get(position).label);
    }

    /**
     * Keeps the caller's list instance and redraws every row.
     */
    public void setPlaylists(ArrayList<NumberLabel> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlayListViewHolder(parent, viewType);
    }

    /**
     * Returns the first character of the name at position, e.g. "Rock Ballads" gives "R". An empty
     * or null list, or any exception such as a bad position, leaves the default "-".
     */
    @Override
    public String getLabel(int position) {
        String label = "-";

        try {
            if (playlists.size() > 0) {
                label = String.valueOf(playlists.get(position).label.charAt(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return label;
    }


    class PlayListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {



        private TextView titleView;

        public PlayListViewHolder(final View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.gridViewTitleText);

            // The custom typeface is set once per holder and is kept when the holder is rebound to
            // other rows.
            titleView.setTypeface(FontUtils.getTypeface(
                            itemView.getContext().getApplicationContext(),
                            "Futura-Book-Font"
                    )
            );

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so the row's current playlist is used. Its id is
            // passed as a string to the "PLAYLISTS" query.
            ArrayList<Song> playlist = MediaLibraryUtils.getSongs("PLAYLISTS",
                    String.valueOf(playlists.get(getAdapterPosition()).number));

            // An empty playlist starts nothing and sends no broadcast.
            if (playlist.size() > 0) {
                ((Common) context.getApplicationContext()).getPlaybackController().playFrom(playlist, 0);
                Intent intent = new Intent("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
                // Receivers of this action read CHANGE_LIST_SONG to learn that the playing list
                // was replaced.
                intent.putExtra("CHANGE_LIST_SONG", true);
                context.sendBroadcast(intent);
            }


        }
    }
}
