/*
 * Shows music genres in a grid below one header row at adapter position 0, so a genre's list index
 * is always its adapter position minus one. An int array parallel to the genre list marks
 * multi-selection with 1. A long click or enterEditMode turns on edit mode, and each toggle
 * broadcasts "ACTION_CLICK_ON_EDIT_MODE" with the selected count. Selected genres are turned into
 * songs with MediaLibraryUtils.getSongs("GENRES", id) so they can be played, added to a playlist
 * or passed to the add-options screen. Each of those actions broadcasts "ACTION_STOP_EDITMODE".
 * Outside edit mode, a tap opens the genre's track screen, with taps less than a second apart
 * ignored.
 */
package com.wellavik.musicplayer.music.mp3.genre;

import android.annotation.SuppressLint;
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
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.models.Genre;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.models.SongList;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.music.oppomp3.bottom.AddOptionActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GenreAdapter extends RecyclerView.Adapter implements LabelProvider {
    private ArrayList<Genre> genres;
    private GenreFragment host;
    private Context context;
    private Common app;
    /**
     * Sent as "CALL_FROM_CLASS" so the opened screen knows it was reached from genres.
     */
    public static String FROM_GENRES = "FROM_GENRES";
    boolean editMode = false;
    /**
     * Ensures NEED_UPDATE_TITLE is sent with only the first long-click broadcast; exitEditMode
     * clears it again.
     */
    boolean titleUpdated = false;
    /**
     * Same length and order as genres: entry i is 1 when genre i is selected and 0 otherwise.
     */
    private int[] selected;
    /**
     * Running count of entries equal to 1, adjusted on every toggle, so the broadcast count needs
     * no rescan.
     */
    int selectedCount = 0;
    /**
     * One buffer shared by collectSelected, playSelected and addToPlaylist; each of them clears it
     * before filling it.
     */
    ArrayList<Song> selectedTracks = new ArrayList<>();

    public GenreAdapter(GenreFragment host) {
        this.host = host;
        context = host.getContext();
        app = (Common) host.getContext().getApplicationContext();
    }

    /**
     * Allocating a fresh selection array of matching size drops any earlier selection. If the list
     * is null, the size call throws and the exception is caught and printed, and getItemCount
     * falls back to the header alone.
     */
    public void setGenres(ArrayList<Genre> genres) {
        try {
            this.genres = genres;
            selected = new int[this.genres.size()];
            notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the header. For example, 5 genres give 6 items, and a null list gives
        // 1.
        if (genres != null)
            return genres.size() + 1;
        else
            return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header at position 0, and type 1 is every genre row.
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public SimpleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_genre, parent, false);
        if (viewType == 1) {
            return new GenreViewHolder(v);
        } else if (viewType == 0) {
            // The header uses the song_header layout instead of the genre grid item.
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_header, parent, false);
            return new HeaderViewHolder(v1);
        }
        return new GenreViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SimpleViewHolder) holder, position);
    }

    @SuppressLint("SetTextI18n")
    public void bindItem(SimpleViewHolder vholder, int objectPosition) {
        // Turns the adapter position into a genres index, so adapter row 3 is genres index 2. The
        // header's value of -1 is never used.
        int position = objectPosition - 1;
        switch (getItemViewType(objectPosition)) {
        case 1:
            GenreViewHolder holder = (GenreViewHolder) vholder;
            if (editMode) {
                // In edit mode, each row shows either the checked or the unchecked icon. Outside
                // edit mode, both icons are hidden.
                if (selected[position] != 1) {
                    holder.uncheckIcon.setVisibility(View.VISIBLE);
                    holder.checkIcon.setVisibility(View.GONE);
                } else {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    holder.uncheckIcon.setVisibility(View.GONE);
                }
            } else {
                holder.checkIcon.setVisibility(View.GONE);
                holder.uncheckIcon.setVisibility(View.GONE);
            }

            Picasso.with(context)
                    .load(genres.get(position).imageUri)
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                        }
                    });

            try {
                holder.title.setText(genres.get(position).name);
                // Counts the genre's songs on every bind and shows, for example, "12 " followed by
                // the track_count string. If anything throws, the subtitle is made INVISIBLE, so
                // it keeps its space in the layout.
                String size = String.valueOf(MediaLibraryUtils.getSongs("GENRES", String.valueOf(genres.get(position).id)).size()) + " "
                        + context.getResources().getString(R.string.track_count);
                holder.subtitle.setText(size);
                holder.subtitle.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                holder.subtitle.setVisibility(View.INVISIBLE);
            }
            break;
            case 0:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) vholder;
                // While editing, the header is dimmed to 30% opacity and the float view is shown
                // over it.
                if (editMode) {
                    headerViewHolder.floatView.setVisibility(View.VISIBLE);
                    headerViewHolder.header.setAlpha(0.3f);
                } else {
                    headerViewHolder.floatView.setVisibility(View.GONE);
                    headerViewHolder.header.setAlpha(1f);
                }
                // A THEME_COLOR_MODE of 2 tints the sort icon black, and every other value tints
                // it white.
                if (ThemePrefs.getInt(context, "THEME_COLOR_MODE") == 2)
                    headerViewHolder.sortButton.setColorFilter(context.getResources().getColor(R.color.black));
                else
                    headerViewHolder.sortButton.setColorFilter(context.getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Broadcasts the end of edit mode before opening anything, even when no songs were collected.
     * The intent is handed to the context cast to SSmusicActivity, so this adapter must be hosted
     * in that activity.
     */
    public void openAddOptions() {
        ArrayList<Song> songList = collectSelected();

        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);

        if (songList != null && songList.size() > 0) {
            Intent i = new Intent(context, AddOptionActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("BOTTOM_ADD_DATA", new SongList(songList));
            ((SSmusicActivity)context).handleIntent(i);
        }
    }

    /**
     * Adds the songs of each selected genre to the shared buffer, in list order. If an exception
     * stops the loop, the songs gathered so far are still returned.
     */
    ArrayList<Song> collectSelected() {
        try {
            selectedTracks.clear();
            for (int i = 0; i < selected.length; i++) {
                if (selected[i] == 1) {
                    selectedTracks.addAll(MediaLibraryUtils.getSongs("GENRES", String.valueOf(genres.get(i).id)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedTracks;
    }

    class GenreViewHolder extends SimpleViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private ImageView checkIcon;
        private ImageView uncheckIcon;

        public GenreViewHolder(View itemView) {
            super(itemView);
            // The cell size is the screen width divided by the column count. For example, 1080 px
            // over 3 columns gives 360. The card becomes 360 minus 2 dp wide and 360 minus 21 dp
            // high, and the stroke layer becomes 360 wide and 360 minus 20 dp high.
            int parentWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int columnCount = Common.getLayoutType();
            int imageSize = (parentWidth / columnCount);
            title = itemView.findViewById(R.id.gridViewTitleText);
            subtitle = itemView.findViewById(R.id.gridViewSubText);
            image = itemView.findViewById(R.id.gridViewImage);
            checkIcon = itemView.findViewById(R.id.has_choose);
            uncheckIcon = itemView.findViewById(R.id.has_not_choose);

            CardView cardImage = itemView.findViewById(R.id.gridViewImage1);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardImage.getLayoutParams();
            params.width = (imageSize - DisplayUtils.dpToPx(host.getContext(), 2));
            params.height = (imageSize - DisplayUtils.dpToPx(host.getContext(), 21));
            int marginLeftRight = DisplayUtils.dpToPx(host.getContext(), 0.5f);
            params.setMargins(marginLeftRight, marginLeftRight, marginLeftRight, 0);
            cardImage.setLayoutParams(params);

            View strokeLayer = itemView.findViewById(R.id.card_stroke);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) strokeLayer.getLayoutParams();
            params1.width = imageSize;
            params1.height = (imageSize - DisplayUtils.dpToPx(host.getContext(), 20));
            strokeLayer.setLayoutParams(params1);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // In edit mode, a tap toggles this genre's entry, updates the count, broadcasts it and
            // rebinds every row so the icons refresh.
            if (editMode) {
                if (selected[getAdapterPosition() - 1] == 1) {
                    selectedCount--;
                    selected[getAdapterPosition() - 1] = 0;
                } else {
                    selectedCount++;
                    selected[getAdapterPosition() - 1] = 1;
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                host.getContext().sendBroadcast(intent);
                notifyDataSetChanged();
            } else {
                // lastClickTime is one field for the whole adapter, so any tap within 1000 ms of
                // the last accepted one, on any row, is ignored.
                if (System.currentTimeMillis() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // NO_POSITION means the holder has no adapter position, for example while the list
                // is changing.
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                try {
                    // If host.removeIfEmpty returns true for this genre's albums, nothing opens.
                    // If the check throws, the screen still opens.
                    if (host.removeIfEmpty(MediaLibraryUtils.getAlbums("GENRES", "" + genres.get(getAdapterPosition() - 1).id), getAdapterPosition() - 1))
                        return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The screen is opened with the genre's name, its id and image URI as strings,
                    // and the same track-count text the subtitle shows.
                    Intent intent = new Intent(context, ActivityCommon.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TITLE_FRAGMENT", genres.get(getAdapterPosition() - 1).name);
                    intent.putExtra("CALL_FROM_CLASS", FROM_GENRES);
                    intent.putExtra("ADAPTER_VALUE", String.valueOf(genres.get(getAdapterPosition() - 1).id));
                    intent.putExtra("FAV_IMG_URI", String.valueOf(genres.get(getAdapterPosition() - 1).imageUri));
                    String size = String.valueOf(MediaLibraryUtils.getSongs("GENRES", String.valueOf(genres.get(getAdapterPosition() - 1).id)).size()) + " "
                            + context.getResources().getString(R.string.track_count);
                    intent.putExtra("FAV_NUM_TRACK", size);
                    ((SSmusicActivity)context).handleIntent(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long click always turns on edit mode and toggles this row just as a tap does in
            // edit mode. Its broadcast also carries SUM_ITEM, the number of genres, which excludes
            // the header.
            editMode = true;
            if (selected[getAdapterPosition() - 1] == 1) {
                selectedCount--;
                selected[getAdapterPosition() - 1] = 0;
            } else {
                selectedCount++;
                selected[getAdapterPosition() - 1] = 1;
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            if (!titleUpdated) {
                titleUpdated = true;
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }
            intent.putExtra("SUM_ITEM", genres.size());
            host.getContext().sendBroadcast(intent);
            notifyDataSetChanged();
            return true;
        }
    }

    class SimpleViewHolder extends RecyclerView.ViewHolder {

        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    class HeaderViewHolder extends SimpleViewHolder implements View.OnClickListener {
        ImageView sortButton;
        TextView playAllButton;
        TextView shuffleButton;
        View floatView;
        RelativeLayout header;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
            sortButton = itemView.findViewById(R.id.sort_song);
            playAllButton = itemView.findViewById(R.id.song_playall);
            playAllButton.setVisibility(View.GONE);
            shuffleButton = itemView.findViewById(R.id.song_shuffall);
            shuffleButton.setVisibility(View.GONE);
            floatView = itemView.findViewById(R.id.float_view);
            sortButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder has no adapter position, so the tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            switch (v.getId()) {
                case R.id.sort_song:
                    host.showSortMenu(v);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets every entry to 1 and the count to the array length, or clears them all and sets the
     * count to 0. Then every row is redrawn.
     */
    void selectAll(boolean all) {
        if (all) {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 1;
            }
            selectedCount = selected.length;
        } else {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 0;
            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Broadcasts a count of 0 and asks for the title to be updated, but leaves the selection array
     * as it is.
     */
    void enterEditMode() {
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", genres.size());
        host.getContext().sendBroadcast(intent);
        notifyDataSetChanged();
    }

    /**
     * Reallocates the selection array at the current genre count and resets both the count and the
     * title flag. No broadcast is sent from here.
     */
    void exitEditMode() {
        editMode = false;
        titleUpdated = false;
        selected = new int[genres.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Starts playback at the first collected track only when at least one song was found. The stop
     * broadcast is sent in either case.
     */
    void playSelected() {
        selectedTracks.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                selectedTracks.addAll(MediaLibraryUtils.getSongs("GENRES", String.valueOf(genres.get(i).id)));
            }
        }
        if (selectedTracks != null && selectedTracks.size() > 0) {
            app.getPlaybackController().playFrom(selectedTracks, 0);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        host.getContext().sendBroadcast(intent);
    }

    /**
     * Passes the collected songs to MediaUris.addToPlaylist only when there is at least one. Edit
     * mode is then ended by broadcast in either case.
     */
    void addToPlaylist() {
        selectedTracks.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                selectedTracks.addAll(MediaLibraryUtils.getSongs("GENRES", String.valueOf(genres.get(i).id)));
            }
        }
        if (selectedTracks != null && selectedTracks.size() > 0) {
            MediaUris.addToPlaylist(host.getContext(), selectedTracks);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        host.getContext().sendBroadcast(intent);
    }

    @Override
    public String getLabel(int position) {
        try {
            // The label is the first character of the name. A null or empty name, the header row,
            // or an index out of range, gives "-".
            return String.valueOf(genres.get(position - 1).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    // Time Manage
    private long lastClickTime = 0;
}
