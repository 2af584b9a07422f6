/*
 * Backs a RecyclerView of playlists in one of two modes, chosen by the constructor. Built with an
 * activity and a song list, it shows three fixed targets (create playlist, current queue,
 * favourites) ahead of the playlists, and a tap sends those songs to the chosen target. Built with
 * a PlaylistFragment, it lists only the playlists, and a tap opens one through SSmusicActivity. In
 * that mode a long press or enterEditMode switches to selection, where checkedFlags and
 * selectedCount track the ticked rows and each change is broadcast so the host can update its
 * title. The bulk actions (play, queue, rename, delete, add) read those flags, and they get songs
 * through collectSelectedSongs.
 */
package com.wellavik.musicplayer.music.oppomp3.bottom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.dialog.ChoosePlaylistDialog;
import com.wellavik.musicplayer.music.mp3.dialog.RenamePlaylistDialog;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.models.NumberLabel;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.models.SongList;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistFragment;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BottomAddAdapter extends RecyclerView.Adapter {

    /**
     * Null selects the add-to-target mode and non-null selects the playlist-browsing mode; nearly
     * every method branches on it.
     */
    private PlaylistFragment playlistFragment = null;
    /**
     * Parallel to items: 1 marks a ticked playlist, 0 an unticked one. setItems allocates it in
     * fragment mode and exitEditMode reallocates it, which clears every tick.
     */
    private int[] checkedFlags;
    private ArrayList<NumberLabel> items;
    /**
     * While true, rows show tick boxes and a tap toggles a row instead of opening the playlist.
     */
    boolean editMode = false;
    /**
     * Lets only the first long press of an edit session add NEED_UPDATE_TITLE to its broadcast;
     * exitEditMode clears it.
     */
    boolean titleUpdated = false;
    /**
     * Moved up or down by one on each toggle, never recounted from checkedFlags.
     */
    int selectedCount = 0;
    Context context;
    Common app;
    /**
     * In activity mode, holds the songs to add, passed in by the caller. In fragment mode it is a
     * reused buffer that collectSelectedSongs empties and refills.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();
    AppCompatActivity activity;

    /**
     * Activity mode. Context is the application context, cast to Common to reach the playback
     * controller.
     */
    BottomAddAdapter(AppCompatActivity activity, ArrayList<Song> selectedSongs) {
        this.activity = activity;
        context = activity.getApplicationContext();
        items = new ArrayList<NumberLabel>();
        this.selectedSongs = selectedSongs;
        app = (Common) activity.getApplicationContext();
    }
    /**
     * Fragment mode. It keeps the fragment's own context, which onClick later casts to
     * SSmusicActivity.
     */
    public BottomAddAdapter(PlaylistFragment fragment) {
        items = new ArrayList<NumberLabel>();
        playlistFragment = fragment;
        context = fragment.getContext();
        app = (Common) fragment.getContext().getApplicationContext();

    }

    @Override
    public int getItemCount() {

        // Without a playlist fragment the list starts with three fixed entries
        if (playlistFragment == null) {
            // With 2 playlists this gives 5 rows: rows 0 to 2 are fixed, and rows 3 and 4 show
            // items 0 and 1.
            return 3 + (items != null ? this.items.size() : 0);
        }
        return (items == null ? 0 : items.size());
    }

    public BottomItemHolder createHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_add_botom, viewGroup, false);
        return new BottomItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((BottomItemHolder) viewHolder, i);
    }

    /**
     * Fills one row for either mode. Any exception thrown while binding is printed, and the
     * recycled row keeps whatever it showed before.
     */
    public void bindHolder(final BottomItemHolder holder, final int position) {
        try {


            if (playlistFragment != null) {
                if (editMode) {
                    // A THEME_COLOR_MODE of 2 tints both tick icons black; any other value tints
                    // them white.
                    if (ThemePrefs.getInt(context, "THEME_COLOR_MODE") == 2) {
                        holder.checkedIcon.setColorFilter(context.getResources().getColor(R.color.black));
                        holder.uncheckedIcon.setColorFilter(context.getResources().getColor(R.color.black));
                    } else {
                        holder.checkedIcon.setColorFilter(context.getResources().getColor(R.color.white));
                        holder.uncheckedIcon.setColorFilter(context.getResources().getColor(R.color.white));
                    }
                    holder.selectBox.setVisibility(View.VISIBLE);

                    // Indexes checkedFlags by row position, which matches the items index only in
                    // fragment mode, where there are no fixed rows.
                    if (checkedFlags[position] == 1) {
                        holder.checkedIcon.setVisibility(View.VISIBLE);
                        holder.uncheckedIcon.setVisibility(View.GONE);
                    } else {
                        holder.uncheckedIcon.setVisibility(View.VISIBLE);
                        holder.checkedIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.selectBox.setVisibility(View.GONE);
                }

                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setText(items.get(position).label);

                // The playlist's icon is the album art of its first song. The icon is made visible
                // before the load and is hidden only if the load fails.
                String artUri = MediaUris.getAlbumArtUri(
                        MediaLibraryUtils.getFirstPlaylistSong(String.valueOf(items.get(position).number)).albumId).toString();
                Picasso.with(context).load(artUri).into(holder.icon, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        holder.icon.setVisibility(View.GONE);
                    }
                });
            } else {
                // In activity mode the icon starts hidden. Fixed rows rely on defaultIcon, and
                // playlist rows show the icon only once Picasso reports success.
                holder.icon.setVisibility(View.GONE);
                if (position == 0) {
                    holder.defaultIcon.setImageResource(R.drawable.ic_create_playlist);
                    holder.title.setText(R.string.create_playlist);
                    return;
                } else if (position == 1) {
                    holder.defaultIcon.setImageResource(R.drawable.ic_current_queue);
                    holder.title.setText(R.string.current_queue);
                } else if (position == 2) {
                    holder.defaultIcon.setImageResource(R.drawable.favorite_on);
                    holder.title.setText(R.string.favorites);
                } else {
                    // Rows from 3 upward map to items[position - 3], so row 5 shows items[2].
                    holder.title.setText(items.get(position - 3).label);

                    String artUri = MediaUris.getAlbumArtUri(
                            MediaLibraryUtils.getFirstPlaylistSong(String.valueOf(items.get(position - 3).number)).albumId).toString();
                    Picasso.with(context).load(artUri).into(holder.icon, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.icon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            holder.icon.setVisibility(View.GONE);
                        }
                    });
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keeps the given list by reference. In fragment mode a fresh checkedFlags array of the same
     * size clears all ticks.
     */
    public void setItems(final ArrayList<NumberLabel> playlists) {

        items = playlists;
        if (playlistFragment != null) {
            checkedFlags = new int[items.size()];
        }
        notifyDataSetChanged();
    }

    /**
     * Ticks or unticks every row and sets the count to match; with 4 playlists, selecting all
     * gives selectedCount 4. Unlike a tap, it sends no broadcast.
     */
    public void selectAll(boolean select) {
        if (select) {
            for (int i = 0; i < checkedFlags.length; i++) {
                checkedFlags[i] = 1;
            }
            selectedCount = checkedFlags.length;
        } else {
            for (int i = 0; i < checkedFlags.length; i++) {
                checkedFlags[i] = 0;
            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createHolder(parent, i);
    }

    /**
     * Caches the row's views and registers itself as the row's click and long-click listener.
     */
    class BottomItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView title;
        private ImageView icon;
        private ImageView defaultIcon;
        private RelativeLayout selectBox;
        private ImageView checkedIcon;
        private ImageView uncheckedIcon;

        BottomItemHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.listViewLeftIcon);
            title = itemView.findViewById(R.id.listViewTitleText);
            defaultIcon = itemView.findViewById(R.id.image_song_default);
            selectBox = itemView.findViewById(R.id.select_song);
            checkedIcon = itemView.findViewById(R.id.has_choose);
            uncheckedIcon = itemView.findViewById(R.id.has_not_choose);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (playlistFragment != null) {
                if (editMode) {
                    // -1 until the next layout after a refresh, so a tap in between is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // A tap in edit mode flips one flag, moves selectedCount by one, and
                    // broadcasts the new count for the host's title.
                    if (checkedFlags[getAdapterPosition()] == 1) {
                        selectedCount--;
                        checkedFlags[getAdapterPosition()] = 0;
                    } else {
                        selectedCount++;
                        checkedFlags[getAdapterPosition()] = 1;
                    }
                    Intent intent = new Intent();
                    intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                    intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                    context.sendBroadcast(intent);
                    notifyDataSetChanged();
                } else {
                    // Outside edit mode, the intent carries the playlist's label and id. It goes
                    // to the hosting SSmusicActivity's handleIntent rather than to startActivity.
                    Intent i = new Intent(context, ActivityCommon.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("TITLE_FRAGMENT", items.get(getAdapterPosition()).label);
                    i.putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName());
                    i.putExtra("ADAPTER_VALUE", String.valueOf(items.get(getAdapterPosition()).number));
                    ((SSmusicActivity) context).handleIntent(i);
                }

            } else {
                // NO_POSITION means the holder is no longer bound to a row,
                // so the tap is ignored.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // Create-playlist opens ChoosePlaylistDialog with the songs and leaves the
                    // activity open; it does nothing when selectedSongs is null.
                    if (getAdapterPosition() == 0) {
                        if (selectedSongs != null) {
                            ChoosePlaylistDialog dialog = new ChoosePlaylistDialog(context, selectedSongs);
                            dialog.show(activity.getSupportFragmentManager(), "FRAGMENT_TAG");
                        }
                    } else {
                        if (getAdapterPosition() == 1) {
                            app.getPlaybackController().addToQueue(selectedSongs);

                        } else if (getAdapterPosition() == 2) {
                            MusicDatabase.getInstance(context).addFavoriteSongs(selectedSongs);
                        } else {
                            // Rows after the fixed three add to items[position - 3]. For example,
                            // row 4 adds to the playlist at items[1].
                            MediaUris.addToPlaylist(context, items.get(getAdapterPosition() - 3).number, selectedSongs);
                        }
                        // Every target except create-playlist closes the activity once the songs
                        // are added.
                        activity.finish();
                    }

                }
            }
        }

        /**
         * Enters edit mode and toggles the pressed row the same way a tap would. The broadcast
         * also carries SUM_ITEM, the playlist count, and on the session's first long press,
         * NEED_UPDATE_TITLE.
         */
        @Override
        public boolean onLongClick(View v) {
            if (playlistFragment != null) {
                editMode = true;
                if (checkedFlags[getAdapterPosition()] == 1) {
                    selectedCount--;
                    checkedFlags[getAdapterPosition()] = 0;
                } else {
                    selectedCount++;
                    checkedFlags[getAdapterPosition()] = 1;
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                if (!titleUpdated) {
                    titleUpdated = true;
                    intent.putExtra("NEED_UPDATE_TITLE", true);
                }
                intent.putExtra("SUM_ITEM", items.size());
                context.sendBroadcast(intent);
                notifyDataSetChanged();
            }
            // Consumed in fragment mode, so the click that follows does not toggle the row back.
            return playlistFragment != null;
        }
    }

    /**
     * Broadcasts a count of 0 with the title flag and the total, without clearing checkedFlags or
     * setting titleUpdated.
     */
    public void enterEditMode() {
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", items.size());
        context.sendBroadcast(intent);
        notifyDataSetChanged();
    }

    /**
     * Resets all selection state locally; unlike entering, it sends no broadcast.
     */
    public void exitEditMode() {
        editMode = false;
        titleUpdated = false;
        checkedFlags = new int[items.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Plays the songs of every ticked playlist, starting from the first one. ACTION_STOP_EDITMODE
     * is sent even when nothing was ticked, leaving the host to end edit mode.
     */
    public void playSelected() {
        collectSelectedSongs();
        if (selectedSongs != null && selectedSongs.size() > 0) {
            app.getPlaybackController().playFrom(selectedSongs, 0);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Same gathering as playSelected, but it appends the songs through MediaUris.addToQueue
     * instead of replacing playback.
     */
    public void addSelectedToQueue() {
        collectSelectedSongs();
        if (selectedSongs != null && selectedSongs.size() > 0) {
            MediaUris.addToQueue(context, selectedSongs);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Opens the rename dialog only for the first ticked playlist in list order. If nothing is
     * ticked, nothing happens.
     */
    public void renameSelected() {
        for (int i = 0; i < checkedFlags.length; i++) {
            if (checkedFlags[i] == 1) {
                RenamePlaylistDialog renameDialog = new RenamePlaylistDialog(playlistFragment);
                Bundle arguments = new Bundle();
                arguments.putLong("PLAYLIST_ID", items.get(i).number);
                renameDialog.setArguments(arguments);
                renameDialog.show(playlistFragment.getFragmentManager(), "RENAME_PLAYLIST");
                return;
            }
        }
    }

    /**
     * Deletes each ticked playlist by its id string. It does not change items, checkedFlags or the
     * display itself.
     */
    public void deleteSelected() {
        for (int i = 0; i < checkedFlags.length; i++) {
            if (checkedFlags[i] == 1) {
                MediaUris.deletePlaylist(context, String.valueOf(items.get(i).number));
            }
        }
    }

    /**
     * Ends edit mode by broadcast first. Then, only if the ticked playlists hold any songs, it
     * opens AddOptionActivity with them wrapped in a SongList.
     */
    public void openAddOption() {

        ArrayList<Song> songList = collectSelectedSongs();
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
        if (songList != null && songList.size() > 0) {
            Intent i = new Intent(context, AddOptionActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("BOTTOM_ADD_DATA", new SongList(songList));
            context.startActivity(i);
        }
    }

    /**
     * Rebuilds selectedSongs in list order from each ticked playlist, keeping songs that appear in
     * more than one. For example, flags {1,0,1} give items[0]'s songs followed by items[2]'s. It
     * returns the same shared list it fills.
     */
    ArrayList<Song> collectSelectedSongs() {
        selectedSongs.clear();
        for (int i = 0; i < checkedFlags.length; i++) {
            if (checkedFlags[i] == 1) {
                selectedSongs.addAll(MediaLibraryUtils.getSongs("PLAYLISTS", String.valueOf(items.get(i).number)));
            }
        }
        return selectedSongs;
    }
}
