/*
 * Backs FavoriteFragment's grid, which shows a fixed favourites tile followed by saved
 * FavoriteEntry items of artist, genre or album type. A tap opens the tile or an entry: albums go
 * to AlbumActivity, and everything else goes through SSmusicActivity.handleIntent. A long press or
 * enterEditMode starts selection, and checkedFlags (one slot per grid cell, including the tile)
 * and selectedCount then record the ticks. Each change is broadcast with
 * ACTION_CLICK_ON_EDIT_MODE. The bulk actions turn the ticked cells into songs through
 * collectSelectedSongs, or remove the ticked entries from MusicDatabase.
 */
package com.wellavik.musicplayer.music.oppomp3.grid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.album.AlbumActivity;
import com.wellavik.musicplayer.music.mp3.artist.ArtistListAdapter;
import com.wellavik.musicplayer.music.mp3.database.MusicDatabase;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.genre.GenreAdapter;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Favourites grid. Position 0 is the fixed favourites tile, and position n (n ≥ 1) shows favorites[n
 * - 1].
 */
public class GridAdapter extends RecyclerView.Adapter {

    /**
     * editMode makes taps toggle ticks. titleUpdated lets only the first long press of a session
     * request a title update.
     */
    boolean editMode = false, titleUpdated = false;
    Context context;
    /**
     * Moved by one on each toggle, and it can include the fixed tile.
     */
    int selectedCount = 0;
    ArrayList<Song> selectedSongs = new ArrayList<>();
    Common app;
    /**
     * Stays null until setItems receives a non-null list, so the grid then has only the tile.
     */
    ArrayList<FavoriteEntry> favorites;
    // Index 0 is the fixed favourites tile, entries start at index 1
    private int[] checkedFlags;
    FavoriteFragment fragment;

    public GridAdapter(FavoriteFragment fragmentFavorite) {
        fragment = fragmentFavorite;
        context = fragmentFavorite.getContext();
        app = (Common) fragmentFavorite.getContext().getApplicationContext();
    }


    @Override
    public int getItemCount() {
        // For example, 3 entries give 4 cells.
        return favorites != null ? favorites.size() + 1 : 1;
    }

    public GridItemHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_genre, parent, false);
        return new GridItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GridItemHolder) holder, position);
    }

    public void bindHolder(final GridItemHolder holder, int position) {

        if (editMode) {
            // Indexes checkedFlags by grid position, which is why the array is one slot longer
            // than favorites.
            if (checkedFlags[position] == 1) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.uncheckIcon.setVisibility(View.GONE);
            } else {
                holder.uncheckIcon.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
            }
        } else {
            holder.checkIcon.setVisibility(View.GONE);
            holder.uncheckIcon.setVisibility(View.GONE);
        }
        if (position == 0) {
            // The fixed tile has no type label, no subtitle and a bundled drawable.
            holder.favouriteLabel.setVisibility(View.GONE);
            holder.titleText.setText(R.string.favourites);
            holder.subText.setText("");
            Picasso.with(context).load(R.drawable.main_favorite).into(holder.image);
        } else {
            holder.favouriteLabel.setVisibility(View.VISIBLE);

            // The type label comes from callFromClass. An entry matching none of the three keeps
            // whatever label text the recycled view last had.
            if (favorites.get(position - 1).callFromClass.equalsIgnoreCase(ArtistListAdapter.callFromClass)) {
                holder.favouriteLabel.setText(R.string.artist);
            } else if (favorites.get(position - 1).callFromClass.equalsIgnoreCase(GenreAdapter.FROM_GENRES)) {
                holder.favouriteLabel.setText(R.string.genres);
            } else if (favorites.get(position - 1).callFromClass.equalsIgnoreCase(AlbumActivity.class.getSimpleName())) {
                holder.favouriteLabel.setText(R.string.album);
            }

            Picasso.with(context).load(favorites.get(position - 1).imageUri).into(holder.image, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                }
            });

            holder.titleText.setText(favorites.get(position - 1).title);
            holder.subText.setText(favorites.get(position - 1).subTitle);
        }
    }

    /**
     * A null list is ignored, and the current entries and ticks stay. Otherwise ticks are reset,
     * for example 3 entries give 4 flags.
     */
    public void setItems(ArrayList<FavoriteEntry> entries) {
        if (entries != null) {
            favorites = entries;
            checkedFlags = new int[favorites.size() + 1];
            notifyDataSetChanged();
        }
    }

    /**
     * The count includes the fixed tile when selecting all, so 3 entries give selectedCount 4. No
     * broadcast is sent.
     */
    void selectAll(boolean select) {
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class GridItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView titleText, subText, favouriteLabel;
        private ImageView image, checkIcon, uncheckIcon;
        CardView card;

        public GridItemHolder(View itemView) {
            super(itemView);
            // The cell width is the screen width divided by Common.getLayoutType(). For example,
            // 1080 px and a value of 3 give 360 px, so the card becomes 360 px minus 2dp wide and
            // 360 px minus 21dp high.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels / Common.getLayoutType();
            favouriteLabel = itemView.findViewById(R.id.center_text1_fav);
            titleText = itemView.findViewById(R.id.gridViewTitleText);
            subText = itemView.findViewById(R.id.gridViewSubText);
            image = itemView.findViewById(R.id.gridViewImage);

            checkIcon = itemView.findViewById(R.id.has_choose);
            uncheckIcon = itemView.findViewById(R.id.has_not_choose);

            card = itemView.findViewById(R.id.gridViewImage1);
            RelativeLayout.LayoutParams img_param = (RelativeLayout.LayoutParams) card.getLayoutParams();
            img_param.width = width - DisplayUtils.dpToPx(fragment.getContext(), 2f);
            img_param.height = width - DisplayUtils.dpToPx(fragment.getContext(), 21f);
            int margin = DisplayUtils.dpToPx(fragment.getContext(), 0.5f);
            img_param.setMargins(margin, margin, margin, 0);
            card.setLayoutParams(img_param);

            // The stroke view spans the full cell width and is 20dp shorter than it.
            View strocke = itemView.findViewById(R.id.card_stroke);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) strocke.getLayoutParams();
            param.width = width ;
            param.height = width -  DisplayUtils.dpToPx(fragment.getContext(), 20f);
            strocke.setLayoutParams(param);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (editMode) {
                // -1 until the next layout after a refresh, so a tap in between is ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // A tap in edit mode flips one flag, moves selectedCount by one, and broadcasts
                // the new count.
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
                Intent i = new Intent(context, ActivityCommon.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The tile opens the favourites list with ADAPTER_VALUE "-2", the same value
                // collectSelectedSongs uses to fetch the tile's songs.
                if (getAdapterPosition() == 0) {
                    i.putExtra("TITLE_FRAGMENT", context.getResources().getString(R.string.favourites));
                    i.putExtra("CALL_FROM_CLASS", FavoriteFragment.TAG);
                    i.putExtra("ADAPTER_VALUE", "-2");
                } else if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                } else {
                    if (favorites.get(getAdapterPosition() - 1).callFromClass.equalsIgnoreCase(AlbumActivity.class.getSimpleName())) {
                         i = new Intent(context, AlbumActivity.class);
                        // Long.parseLong reads adapterValue here, so album entries must store a
                        // numeric id there.
                        i.putExtra("EXTRA_ALBUM_ID", Long.parseLong(favorites.get(getAdapterPosition() - 1).adapterValue));
                        i.putExtra("EXTRA_ALBUM_NAME", favorites.get(getAdapterPosition() - 1).title);
                        i.putExtra("EXTRA_ALBUM_ARTIST", favorites.get(getAdapterPosition() - 1).artist);
                        i.putExtra("EXTRA_IMAGE_URI", favorites.get(getAdapterPosition() - 1).imageUri);
                    } else {
                        // Artist and genre entries pass their stored title, source class and value
                        // straight through.
                        i.putExtra("TITLE_FRAGMENT", favorites.get(getAdapterPosition() - 1).title);
                        i.putExtra("CALL_FROM_CLASS", favorites.get(getAdapterPosition() - 1).callFromClass);
                        i.putExtra("ADAPTER_VALUE", favorites.get(getAdapterPosition() - 1).adapterValue);
                    }
                }
                ((SSmusicActivity)context).handleIntent(i);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Like BottomAddAdapter in fragment mode, this returns true, so the long press is
            // reported as handled.
            editMode = true;
            // Enters edit mode and toggles the pressed cell. SUM_ITEM counts the fixed tile too,
            // so 3 entries report 4.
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
            intent.putExtra("SUM_ITEM", favorites.size() + 1);
            context.sendBroadcast(intent);
            notifyDataSetChanged();
            return true;
        }
    }

    /**
     * Broadcasts a count of 0, the title flag and the cell total, without clearing checkedFlags or
     * setting titleUpdated.
     */
    void enterEditMode() {
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", favorites.size() + 1);
        context.sendBroadcast(intent);
        notifyDataSetChanged();
    }

    /**
     * Clears every tick by reallocating the array from favorites, so favorites must already be
     * set.
     */
    void exitEditMode() {
        editMode = false;
        titleUpdated = false;
        checkedFlags = new int[favorites.size() + 1];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Plays the songs of all ticked cells from the first one, then always asks the host to stop
     * edit mode.
     */
    void playSelected() {
        collectSelectedSongs();
        if (selectedSongs != null && selectedSongs.size() > 0) {
            app.getPlaybackController().playFrom(selectedSongs, 0);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Same gathering as playSelected, but it appends the songs to the queue through MediaUris.
     */
    void addSelectedToQueue() {
        collectSelectedSongs();
        if (selectedSongs != null && selectedSongs.size() > 0) {
            MediaUris.addToQueue(context, selectedSongs);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Skips index 0 because the fixed tile is not a stored entry; flag i maps to favorites[i - 1].
     * The grid is not refreshed here.
     */
    void removeSelectedFavorites() {
        for (int i = 0; i < checkedFlags.length; i++) {
            if (i != 0) {
                if (checkedFlags[i] == 1) {
                    MusicDatabase.getInstance(context).removeFavorite(favorites.get(i - 1));
                }
            }
        }
    }

    /**
     * Clears the shared selectedSongs list and refills it in grid order. The tile contributes the
     * "PLAYLISTS" songs for "-2".
     */
    ArrayList<Song> collectSelectedSongs() {
        selectedSongs.clear();
        for (int i = 0; i < checkedFlags.length; i++) {
            if (checkedFlags[i] == 1) {
                if (i == 0) {
                    selectedSongs.addAll(MediaLibraryUtils.getSongs("PLAYLISTS", "-2"));
                } else {
                    // Entries are matched by typeLabel against localized string resources, not by
                    // callFromClass as in bindHolder. An entry whose label matches none of the
                    // three adds no songs.
                    if (favorites.get(i - 1).typeLabel.equalsIgnoreCase(context.getResources().getString(R.string.album))) {
                        selectedSongs.addAll(MediaLibraryUtils.getSongs("ALBUMS", favorites.get(i - 1).adapterValue));
                    } else if (favorites.get(i - 1).typeLabel.equalsIgnoreCase(context.getResources().getString(R.string.artist))) {
                        selectedSongs.addAll(MediaLibraryUtils.getSongs("ARTIST", favorites.get(i - 1).adapterValue));
                    } else if (favorites.get(i - 1).typeLabel.equalsIgnoreCase(context.getResources().getString(R.string.genres))) {
                        selectedSongs.addAll(MediaLibraryUtils.getSongs("GENRES", favorites.get(i - 1).adapterValue));
                    }
                }
            }
        }
        return selectedSongs;
    }
}
