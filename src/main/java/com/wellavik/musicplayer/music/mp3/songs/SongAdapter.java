/*
 * Drives SongFragment's song list: adapter position 0 is a header and position p shows song p - 1,
 * so every index into songs or selected subtracts one. An int array parallel to songs marks
 * selected songs and selectedCount mirrors how many are set; setSongs, selectAll, toggle and
 * exitEditMode keep the two in step. Edit mode changes how rows draw and what a tap does, and its
 * changes go to the SongAdapterListener, while the actions on the selection read getSelectedSongs.
 * The playing song's id is cached in playingId and refreshed by updateNowPlaying.
 */
package com.wellavik.musicplayer.music.mp3.songs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.GenericFileProvider;
import com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.bar.MusicVisualizer;
import com.wellavik.musicplayer.music.mp3.listeners.RefreshListener;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.models.SongList;
import com.wellavik.musicplayer.music.mp3.tagEditor.Id3TagEditorActivity;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.oppomp3.bottom.AddOptionActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Song list of SongFragment: a header at row 0 (sort, play all, shuffle), then one row per song.
 * A long press or enterEditMode() turns on edit mode, where taps select songs.
 */
public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LabelProvider {

    /**
     * Callbacks through which the owning screen learns of header taps, the start of edit mode and
     * each selection change.
     */
    public interface SongAdapterListener {
        void onHeaderClicked(ImageView sortView, TextView playAllView, TextView shuffleView);

        void onEditModeChanged(boolean wasInEditMode, int count, int selectedCount);

        void onSelectionChanged(boolean isInEditMode, int selectedCount, int count, TextView title, TextView subTitle, Song song);
    }

    private SongFragment host;
    private Context context;
    private Common app;
    private RefreshListener refreshListener;
    private SongAdapterListener listener;
    private ArrayList<Song> songs = new ArrayList<>();
    // 1 marks a selected song, indexed like songs
    private int[] selected = new int[0];
    private boolean editMode = false;
    /**
     * Must equal the number of 1s in selected; it is adjusted wherever selected changes.
     */
    private int selectedCount = 0;
    /**
     * -1 when no song is current or the service is not ready yet.
     */
    private long playingId = -1;

    public SongAdapter(SongFragment host, RefreshListener refreshListener, SongAdapterListener listener) {
        this.host = host;
        this.context = host.getContext();
        this.app = (Common) context.getApplicationContext();
        this.refreshListener = refreshListener;
        this.listener = listener;
        // Called here so the first bind already knows the playing song.
        updateNowPlaying();
    }

    public void setSongs(ArrayList<Song> songs) {
        // A null list becomes an empty one, so counts and lookups never see null.
        this.songs = songs != null ? songs : new ArrayList<Song>();
        // Marks are kept by index when the size is unchanged and cleared when it differs, so
        // selected always matches songs in length.
        if (selected.length != this.songs.size()) {
            selected = new int[this.songs.size()];
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty song list still shows it.
        return songs.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header, 1 a song row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0)
            return new HeaderViewHolder(inflater.inflate(R.layout.song_header, parent, false));
        return new SongViewHolder(inflater.inflate(R.layout.list_view_item_song_page_pro, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            header.floatView.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // In edit mode the header is dimmed and the float view shown over it.
            header.header.setAlpha(editMode ? 0.3f : 1f);
            return;
        }
        final SongViewHolder h = (SongViewHolder) holder;
        // Row position minus one gives the song index, e.g. row 1 shows songs[0].
        Song song = songs.get(position - 1);
        h.title.setText(song.title);
        h.subTitle.setText(song.artist);
        h.selectLayer.setVisibility(editMode ? View.VISIBLE : View.GONE);
        h.chosen.setVisibility(selected[position - 1] == 1 ? View.VISIBLE : View.GONE);
        h.notChosen.setVisibility(selected[position - 1] == 1 ? View.GONE : View.VISIBLE);
        h.overflow.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // Compared with the cached playingId, so a new song shows only after updateNowPlaying.
        h.visualizer.setVisibility(song.songId == playingId ? View.VISIBLE : View.GONE);
        // Each bind starts a new load into the icon; on failure the icon is hidden, letting the
        // default image made visible in the holder show instead.
        Picasso.with(context).load(MediaUris.getAlbumArtUri(song.albumId)).into(h.icon, new Callback() {
            @Override
            public void onSuccess() {
                h.icon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                h.icon.setVisibility(View.GONE);
            }
        });
    }

    /** Starts edit mode from the Edit menu, with nothing selected. */
    public void enterEditMode() {
        // Unlike a long press, this enters edit mode without selecting anything and reports it as
        // a fresh start.
        editMode = true;
        listener.onEditModeChanged(false, songs.size(), 0);
        notifyDataSetChanged();
    }

    public void exitEditMode() {
        editMode = false;
        // A new zeroed array drops every mark and keeps its length equal to songs.
        selected = new int[songs.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    public void selectAll(boolean all) {
        for (int i = 0; i < selected.length; i++)
            selected[i] = all ? 1 : 0;
        // With all true the count is the array length, e.g. 12 songs give 12.
        selectedCount = all ? selected.length : 0;
        notifyDataSetChanged();
    }

    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> list = new ArrayList<>();
        // Both bounds are checked, so an array out of step with songs cannot read past either; the
        // result follows list order.
        for (int i = 0; i < selected.length && i < songs.size(); i++) {
            if (selected[i] == 1) list.add(songs.get(i));
        }
        return list;
    }

    public void playSelected() {
        ArrayList<Song> list = getSelectedSongs();
        // Nothing plays when no song is selected, but edit mode is told to stop either way.
        if (list.size() > 0) app.getPlaybackController().playFrom(list, 0);
        // stopEditMode only broadcasts; this adapter's editMode and marks stay until exitEditMode
        // is called.
        stopEditMode();
    }

    public void shareSelected() {
        ArrayList<Song> list = getSelectedSongs();
        // The broadcast goes out before the check, so an empty selection still ends edit mode.
        stopEditMode();
        if (list.size() == 0) return;
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        for (Song song : list) {
            // Each path becomes a content URI under the authority package name plus ".provider",
            // and the read grant below lets the receiving app open it.
            uris.add(GenericFileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(song.path)));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("audio/*");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, null);
        // NEW_TASK lets the chooser start from a context that is not an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** Opens the tag editor for the first selected song. */
    public void editTags() {
        ArrayList<Song> list = getSelectedSongs();
        // Only the first selected song is opened, and the host receives the result under request
        // code 3565.
        if (list.size() == 0) return;
        Intent intent = new Intent(context, Id3TagEditorActivity.class);
        intent.putExtra("SONG_PATH", list.get(0).path);
        intent.putExtra("ALBUM_ID", list.get(0).albumId);
        host.startActivityForResult(intent, 3565);
    }

    public void addSelectedToPlaylist() {
        ArrayList<Song> list = getSelectedSongs();
        if (list.size() == 0) return;
        Intent intent = new Intent(context, AddOptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The selection travels to the playlist screen wrapped in a SongList extra.
        intent.putExtra("BOTTOM_ADD_DATA", new SongList(list));
        context.startActivity(intent);
    }

    /** Removes the selected songs from favourites (-2) or from a MediaStore playlist. */
    public void removeSelectedFrom(String playlistId) {
        ContentResolver resolver = context.getContentResolver();
        for (Song song : getSelectedSongs()) {
            // "-2" means favourites, other ids starting with "-" are skipped, and the rest are
            // parsed as MediaStore playlist ids.
            if (playlistId.equals("-2")) {
                app.getMusicDatabase().toggleFavorite(song);
            } else if (!playlistId.startsWith("-")) {
                // Only the membership row for the song's audio id is deleted, not the song itself.
                resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId)),
                        MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(song.songId)});
            }
        }
        // The owner is asked to reload once, after all removals.
        if (refreshListener != null) refreshListener.onRefresh();
    }

    public void updateNowPlaying() {
        // The music service is asked only once the app reports itself initialized.
        Song current = app.isInitialized() ? app.getMusicService().getCurrentSong() : null;
        playingId = current != null ? current.songId : -1;
        notifyDataSetChanged();
    }

    private void stopEditMode() {
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Flips one mark and moves selectedCount by one in the same direction, keeping the two in
     * step.
     */
    private void toggle(int index) {
        if (selected[index] == 1) {
            selected[index] = 0;
            selectedCount--;
        } else {
            selected[index] = 1;
            selectedCount++;
        }
    }

    @Override
    public String getLabel(int position) {
        // Position 0 is the header, so songs.get(-1) throws and, as with a null or empty title,
        // "-" is returned; otherwise the title's first character.
        try {
            return String.valueOf(songs.get(position - 1).title.charAt(0));
        } catch (Exception e) {
            return "-";
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout header;
        ImageView sortView;
        TextView playAllView, shuffleView;
        View floatView;

        HeaderViewHolder(View v) {
            super(v);
            header = v.findViewById(R.id.header);
            sortView = v.findViewById(R.id.sort_song);
            playAllView = v.findViewById(R.id.song_playall);
            shuffleView = v.findViewById(R.id.song_shuffall);
            floatView = v.findViewById(R.id.float_view);
            sortView.setOnClickListener(this);
            playAllView.setOnClickListener(this);
            shuffleView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only the tapped view is passed and the other two arguments are null, so the listener
            // tells the button by which argument is set.
            listener.onHeaderClicked(v == sortView ? sortView : null,
                    v == playAllView ? playAllView : null, v == shuffleView ? shuffleView : null);
        }
    }

    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView title, subTitle;
        ImageView icon, chosen, notChosen, overflow;
        RelativeLayout selectLayer;
        MusicVisualizer visualizer;

        SongViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.listViewTitleText);
            subTitle = v.findViewById(R.id.listViewSubText);
            icon = v.findViewById(R.id.listViewLeftIcon);
            // The default image is visible from the start; onBindViewHolder hides the loaded icon
            // when album art fails.
            v.findViewById(R.id.image_song_default).setVisibility(View.VISIBLE);
            chosen = v.findViewById(R.id.has_choose);
            notChosen = v.findViewById(R.id.has_not_choose);
            selectLayer = v.findViewById(R.id.select_song);
            visualizer = v.findViewById(R.id.visualizer);
            overflow = v.findViewById(R.id.listViewOverflow);
            // The overflow button shares this listener and is told apart by its id.
            overflow.setOnClickListener(this);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A header tap gives -1 and a row no longer in the adapter gives NO_POSITION - 1 = -2,
            // both ignored.
            int index = getAdapterPosition() - 1;
            if (index < 0) return;
            if (v.getId() == R.id.listViewOverflow) {
                host.showSongOptions(index);
            } else if (editMode) {
                toggle(index);
                // The listener also gets the tapped row's own text views along with the song.
                listener.onSelectionChanged(true, selectedCount, songs.size(), title, subTitle, songs.get(index));
                notifyDataSetChanged();
            } else {
                // Playback starts from the tapped song with the adapter's current list.
                app.getPlaybackController().playFrom(songs, index);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int index = getAdapterPosition() - 1;
            if (index < 0) return false;
            // The previous state lets the listener tell a fresh start from a long press made while
            // already editing.
            boolean wasInEditMode = editMode;
            editMode = true;
            // The pressed song is toggled, so a long press in edit mode unselects a song already
            // selected.
            toggle(index);
            listener.onEditModeChanged(wasInEditMode, songs.size(), selectedCount);
            notifyDataSetChanged();
            // Returning true consumes the press so no normal click follows.
            return true;
        }
    }
}
