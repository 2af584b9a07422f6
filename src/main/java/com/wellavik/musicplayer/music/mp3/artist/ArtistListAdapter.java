/*
 * Lists artists below a single header row and supports a multi-select edit mode. Row 0 is the
 * header with its sort button, and row n shows artists[n-1]. Outside edit mode, tapping a row asks
 * the host activity to open that artist's detail screen. A long press switches on edit mode and
 * toggles the row; selections live in the selected array and selectedCount, and each change is
 * broadcast so the host can update its title. The host then calls selectAll, playSelected,
 * addSelectedToPlaylist or openAddOptions, each of which gathers the songs of every selected
 * artist, and reset leaves edit mode. setArtists must run before rows are bound or clicked,
 * because it sizes selected.
 */
package com.wellavik.musicplayer.music.mp3.artist;

import android.content.Context;
import android.content.Intent;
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
import com.wellavik.musicplayer.music.mp3.models.Artist;
import com.wellavik.musicplayer.music.mp3.models.SongList;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.music.oppomp3.bottom.AddOptionActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ArtistListAdapter extends RecyclerView.Adapter implements LabelProvider {
    /**
     * Owning fragment; it supplies the context and shows the sort menu for the header.
     */
    private ArtistFragment host;
    private Common app;
    private Context context;
    private ArrayList<Artist> artists;
    /**
     * View-type codes returned by getItemViewType; the switch in bindItem uses their literal
     * values 0 and 1.
     */
    private int headerType = 0, itemType = 1;
    /**
     * Sent as the CALL_FROM_CLASS extra when a row opens its detail screen.
     */
    public static String callFromClass = "FROM_ARTIST";
    /**
     * When true, rows show their selection layer and taps toggle selection instead of opening the
     * artist.
     */
    boolean editMode = false;
    /**
     * Makes sure only the first long press since the last reset adds NEED_UPDATE_TITLE to its
     * broadcast.
     */
    boolean titleShown = false;
    /**
     * Kept equal to the number of 1 entries in selected by every toggle, by selectAll and by
     * reset.
     */
    int selectedCount = 0;
    /**
     * Shared buffer that each gathering method clears and refills; getSelectedSongs returns this
     * same list, so a later gather overwrites what an earlier caller received.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();

    // 1 marks a selected artist, indexed like artists (without the header row)
    private int[] selected;

    public ArtistListAdapter(ArtistFragment host) {
        super();
        this.host = host;
        this.context = host.getContext();
        app = (Common) host.getContext().getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // The +1 is the header row, so even with no list the adapter shows the header alone.
        return artists != null ? artists.size() + 1 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // The item layout is inflated for every call, but the header type uses its own song_header
        // view; any unknown type falls back to an item holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_song_page_pro, parent, false);
        if (viewType == itemType) {
            return new ArtistListAdapter.ItemViewHolder(view);
        } else if (viewType == headerType) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_header, parent, false);
            return new HeaderViewHolder(header);
        } else {
            return new ArtistListAdapter.ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((BaseViewHolder) viewHolder, position);
    }

    public void bindItem(BaseViewHolder vh, int position) {
        // position 0 is the header row
        int index = position - 1;
        switch (getItemViewType(position)) {
            case 0:
                HeaderViewHolder header = (HeaderViewHolder) vh;
                // In edit mode the header's float view is shown and the header is dimmed to 30%
                // opacity.
                if (editMode) {
                    header.floatView.setVisibility(View.VISIBLE);
                    header.header.setAlpha(0.3f);
                } else {
                    header.floatView.setVisibility(View.GONE);
                    header.header.setAlpha(1.0f);
                }
                // A THEME_COLOR_MODE of 2 tints the sort icon black; any other value tints it
                // white.
                if (ThemePrefs.getInt(context, "THEME_COLOR_MODE") == 2){
                    header.sortButton.setColorFilter(context.getResources().getColor(R.color.black));
                }else {
                    header.sortButton.setColorFilter(context.getResources().getColor(R.color.white));
                }
                break;
            case 1:
                ItemViewHolder view = (ItemViewHolder) vh;
                if (editMode) {
                    if (ThemePrefs.getInt(context, "THEME_COLOR_MODE") == 2){
                        view.chosen.setColorFilter(context.getResources().getColor(R.color.black));
                        view.notChosen.setColorFilter(context.getResources().getColor(R.color.black));
                    }else {
                        view.chosen.setColorFilter(context.getResources().getColor(R.color.white));
                        view.notChosen.setColorFilter(context.getResources().getColor(R.color.white));
                    }
                    view.selectLayer.setVisibility(View.VISIBLE);
                    // Reading selected[index] relies on setArtists or reset having sized the array
                    // to the current list.
                    if (selected[index] == 1) {
                        view.chosen.setVisibility(View.VISIBLE);
                        view.notChosen.setVisibility(View.GONE);
                    } else {
                        view.chosen.setVisibility(View.GONE);
                        view.notChosen.setVisibility(View.VISIBLE);
                    }
                } else {
                    view.selectLayer.setVisibility(View.GONE);
                }
                view.title.setText(artists.get(index).name);
                if (host != null) {
                    // The icon is made visible only once Picasso loads the image; if loading fails
                    // it is hidden, so the row shows no icon.
                    Picasso.with(context).load(artists.get(index).imageUri).into(view.icon, new Callback() {
                        @Override
                        public void onSuccess() {
                            view.icon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            view.icon.setVisibility(View.GONE);
                        }
                    });
                } else {
                    view.icon.setVisibility(View.GONE);
                }
                // Unlike the grid, the counts are not pluralised, and albums come first: 3 albums
                // and 12 tracks give "3 " + alb_count + " | 12 " + track_count.
                String num_track = artists.get(index).trackCount + " " + context.getResources().getString(R.string.track_count);
                String num_alb = artists.get(index).albumCount + " " + context.getResources().getString(R.string.alb_count);
                view.subtitle.setText(num_alb + " | " + num_track);
                break;
        }
    }
    /**
     * Common base type so createHolder and bindItem can return and accept both row kinds.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);

        }
    }
    class ItemViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView title;
        private TextView subtitle;
        private ImageView icon;
        private ImageView chosen, notChosen;
        private RelativeLayout selectLayer;

        public ItemViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.listViewTitleText);
            this.subtitle = view.findViewById(R.id.listViewSubText);
            this.icon = view.findViewById(R.id.listViewLeftIcon);
            this.chosen = view.findViewById(R.id.has_choose);
            this.notChosen = view.findViewById(R.id.has_not_choose);
            this.selectLayer = view.findViewById(R.id.select_song);
            // Both listeners cover the whole row view.
            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (editMode) {
                // The adapter position minus one is the artist index. In edit mode a tap flips
                // that entry, broadcasts the new count and redraws every row's check marks; the
                // return keeps the detail screen from opening.
                if (selected[getAdapterPosition() - 1] == 1) {
                    selectedCount--;
                    selected[getAdapterPosition() - 1] = 0;
                } else {
                    selectedCount++;
                    selected[getAdapterPosition() - 1] = 1;
                }
                Intent updateCountItem = new Intent();
                updateCountItem.setAction("ACTION_CLICK_ON_EDIT_MODE");
                updateCountItem.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                host.getContext().sendBroadcast(updateCountItem);
                notifyDataSetChanged();
                return;
            }
            // Outside edit mode, the artist's name, id, image URI and subtitle text go into an
            // intent that is passed to the host activity's handleIntent instead of startActivity.
            // The cast needs the host's context to be an SSmusicActivity; any exception is printed
            // and the tap does nothing.
            try {
                 if (host != null) {
                     Intent intent = new Intent(host.getContext(), ActivityCommon.class);
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.putExtra("TITLE_FRAGMENT",artists.get(getAdapterPosition()-1).name);
                     intent.putExtra("CALL_FROM_CLASS",callFromClass);
                     intent.putExtra("ADAPTER_VALUE",String.valueOf(artists.get(getAdapterPosition()-1).id));
                     intent.putExtra("FAV_IMG_URI",artists.get(getAdapterPosition()-1).imageUri);
                     String num_track = artists.get(getAdapterPosition()-1).trackCount + " " + context.getResources().getString(R.string.track_count);
                     String num_alb = artists.get(getAdapterPosition()-1).albumCount + " " + context.getResources().getString(R.string.alb_count);
                    intent.putExtra("FAV_NUM_TRACK",num_alb + " | " + num_track);
                    ((SSmusicActivity)host.getContext()).handleIntent(intent);
                 }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press switches edit mode on and toggles the pressed row the same way a tap
            // does in edit mode; returning true consumes the press so no click follows it.
            editMode = true;
            if (selected[getAdapterPosition() - 1] == 1) {
                selectedCount--;
                selected[getAdapterPosition() - 1] = 0;
            } else {
                selectedCount++;
                selected[getAdapterPosition() - 1] = 1;
            }
            Intent updateCountItem = new Intent();
            updateCountItem.setAction("ACTION_CLICK_ON_EDIT_MODE");
            updateCountItem.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            // Only the first long press after a reset asks the host to update its title; SUM_ITEM
            // carries the total number of artists.
            if (!titleShown){
                titleShown = true;
                updateCountItem.putExtra("NEED_UPDATE_TITLE",true);
            }
            updateCountItem.putExtra("SUM_ITEM", artists.size());
            host.getContext().sendBroadcast(updateCountItem);
            notifyDataSetChanged();
            return true;
        }
    }

    class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener {
        ImageView sortButton;
        TextView shuffleAll, playAll;
        View floatView;
        RelativeLayout header;

        public HeaderViewHolder(View header) {
            super(header);
            this.header = header.findViewById(R.id.header);
            this.sortButton = header.findViewById(R.id.sort_song);
            this.playAll = header.findViewById(R.id.song_playall);
            this.playAll.setVisibility(View.GONE);
            this.shuffleAll = header.findViewById(R.id.song_shuffall);
            this.shuffleAll.setVisibility(View.GONE);
            this.floatView = header.findViewById(R.id.float_view);
            this.sortButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores taps while the header has no adapter position, such as during a layout
            // change.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            switch (v.getId()) {
                case R.id.sort_song:
                    host.showSortMenu(v);
                    break;
            }

        }
    }

    /**
     * Swaps in the list and allocates a new all-zero selected array of the same size, which clears
     * every selection while selectedCount and editMode keep their values. A null list throws on
     * size(); the exception is printed, artists stays null and only the header is shown.
     */
    public void setArtists(ArrayList<Artist> artists) {
        try {
            this.artists = artists;
            selected = new int[this.artists.size()];
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return headerType;
        return itemType;
    }

    /**
     * Sets every entry to 1 or 0 and selectedCount to the array length or 0, then redraws; no
     * count broadcast is sent.
     */
    void selectAll(boolean check) {
        if (check) {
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
     * Leaves edit mode and clears the selection by allocating a new array; artists must be
     * non-null.
     */
    void reset() {
        editMode = false;
        titleShown = false;
        selected = new int[artists.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Concatenates the songs of each selected artist in list order and plays them from the first.
     * The stop-edit-mode broadcast goes out even when nothing was selected.
     */
    void playSelected() {
        selectedSongs.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                List<Song> songs = MediaLibraryUtils.getSongs("ARTIST", String.valueOf(artists.get(i).id));
                selectedSongs.addAll(songs);
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            app.getPlaybackController().playFrom(selectedSongs, 0);
        }
        Intent stopIntent = new Intent();
        stopIntent.setAction("ACTION_STOP_EDITMODE");
        host.getContext().sendBroadcast(stopIntent);
    }

    /**
     * Gathers songs the same way as playSelected but adds them to a playlist through MediaUris,
     * then ends edit mode by broadcast.
     */
    void addSelectedToPlaylist() {
        selectedSongs.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                List<Song> songs = MediaLibraryUtils.getSongs("ARTIST", String.valueOf(artists.get(i).id));
                selectedSongs.addAll(songs);
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            MediaUris.addToPlaylist(host.getContext(), selectedSongs);
        }
        Intent stopIntent = new Intent();
        stopIntent.setAction("ACTION_STOP_EDITMODE");
        host.getContext().sendBroadcast(stopIntent);
    }
    /**
     * Returns the first letter of the artist name, e.g. "Adele" gives "A". An empty name, the
     * header row, a bad position or no list gives "-".
     */
    @Override
    public String getLabel(int position) {
        try {
            return String.valueOf(artists.get(position - 1).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }
    /**
     * Gathers the songs and ends edit mode first; the add-options screen opens through the host
     * activity only when at least one song was found, with the songs wrapped in a SongList extra.
     */
    public void openAddOptions(){
        ArrayList<Song> addSongs = getSelectedSongs();
        Intent stopIntent = new Intent();
        stopIntent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(stopIntent);
        if (addSongs != null && addSongs.size() > 0){
            Intent intent = new Intent(context, AddOptionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BOTTOM_ADD_DATA", new SongList(addSongs));
            ((SSmusicActivity)context).handleIntent(intent);
        }
    }
    /**
     * Builds the song list for every selected artist in index order; an artist selected twice
     * cannot occur because each entry is a single flag.
     */
    ArrayList<Song> getSelectedSongs(){
        selectedSongs.clear();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == 1) {
                List<Song> songs = MediaLibraryUtils.getSongs("ARTIST", String.valueOf(artists.get(i).id));
                selectedSongs.addAll(songs);
            }
        }
        return selectedSongs;
    }
    /**
     * Enters edit mode with nothing selected and always asks for the title update. titleShown is
     * left false, so the next long press asks for the title update again.
     */
    void enterEditMode(){
        editMode = true;
        Intent updateCountItem = new Intent();
        updateCountItem.setAction("ACTION_CLICK_ON_EDIT_MODE");
        updateCountItem.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        updateCountItem.putExtra("NEED_UPDATE_TITLE",true);
        updateCountItem.putExtra("SUM_ITEM", artists.size());
        host.getContext().sendBroadcast(updateCountItem);
        notifyDataSetChanged();
    }
}
