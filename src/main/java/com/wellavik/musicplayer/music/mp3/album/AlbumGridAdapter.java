/*
 * Drives a RecyclerView grid with a header row at adapter position 0 and one album cell at each
 * later position, so album index = adapter position − 1 throughout. The selection array is created
 * by setAlbums, so setAlbums must run before any selection method. A long press turns on edit mode
 * and toggles a cell. While edit mode is on, taps also toggle cells, and each change is announced
 * with an "ACTION_CLICK_ON_EDIT_MODE" broadcast. Outside edit mode, a tap opens the album through
 * the host activity. The bulk actions gather the songs of every selected album into one shared
 * list, then broadcast "ACTION_STOP_EDITMODE".
 */
package com.wellavik.musicplayer.music.mp3.album;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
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
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.models.Album;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.models.SongList;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;
import com.wellavik.musicplayer.music.oppomp3.bottom.AddOptionActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AlbumGridAdapter extends RecyclerView.Adapter<AlbumGridAdapter.BaseViewHolder> implements LabelProvider {

    private ArrayList<Album> albums;
    // one entry per album, 1 marks a selected album
    private int[] selection;
    private Context context;
    private Common app;
    /**
     * When true, bound cells show a checked or unchecked icon, taps toggle selection instead of
     * opening the album, and the header is dimmed.
     */
    boolean editMode = false;
    /**
     * Set on the first long press of an edit session so that only that broadcast carries
     * NEED_UPDATE_TITLE, and cleared again by resetSelection.
     */
    boolean titleShown = false;
    /**
     * Kept in step with selection by ±1 on each toggle, except that selectAll sets it directly to
     * 0 or selection.length.
     */
    int selectedCount = 0;
    /**
     * Shared buffer that is cleared and refilled by playSelected, addSelectedToQueue and
     * collectSelectedTracks; the list returned by collectSelectedTracks is this same object, so a
     * later call overwrites it.
     */
    ArrayList<Song> selectedTracks = new ArrayList<>();

    /**
     * Supplies the context, the empty-album check removeIfEmpty and the sort menu.
     */
    private AlbumFragment host;

    /**
     * Common holder type so that onCreateViewHolder and onBindViewHolder can handle header and
     * album cells together.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View v) {
            super(v);
        }
    }

    class AlbumViewHolder extends BaseViewHolder implements View.OnClickListener,
            View.OnLongClickListener{

        private TextView titleText;
        private TextView subText;
        private ImageView coverImage;
        private CardView coverCard;
        private ImageView checkedIcon;
        private ImageView uncheckedIcon;

        public AlbumViewHolder(View v) {
            super(v);

            Resources resources = Resources.getSystem();
            // Cell width is the full screen width in pixels divided by the column count, e.g. 1080
            // px with 3 columns gives 360 px.
            int width = (resources.getDisplayMetrics().widthPixels) / Common.getLayoutType();

            titleText = v.findViewById(R.id.gridViewTitleText);
            subText = v.findViewById(R.id.gridViewSubText);
            coverImage = v.findViewById(R.id.gridViewImage);
            coverCard = v.findViewById(R.id.gridViewImage1);
            checkedIcon = v.findViewById(R.id.has_choose);
            uncheckedIcon = v.findViewById(R.id.has_not_choose);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)coverCard.getLayoutParams();
            // With a density of 3, a 360 px cell gives a card 360−6 = 354 px wide and 360−63 = 297
            // px tall.
            lp.width = width - DisplayUtils.dpToPx(host.getContext(), 2.0f);
            lp.height = width - DisplayUtils.dpToPx(host.getContext(), 21.0f);
            // Half a dp of margin on the left, top and right, and none at the bottom.
            int margin = DisplayUtils.dpToPx(host.getContext(), 0.5f);
            lp.setMargins(margin, margin, margin, 0);

            coverCard.setLayoutParams(lp);

            // The stroke layer spans the full cell width and is 20 dp shorter than the width, 1 dp
            // taller than the card.
            View strokeLayer = v.findViewById(R.id.card_stroke);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)strokeLayer.getLayoutParams();
            lp1.width = width;
            lp1.height = width - DisplayUtils.dpToPx(host.getContext(), 20.0f);
            strokeLayer.setLayoutParams(lp1);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(editMode){
                // getAdapterPosition()−1 turns the adapter position into an album index because
                // the header occupies position 0.
                if(selection[getAdapterPosition()-1] == 1){
                    selectedCount--;
                    selection[getAdapterPosition()-1] = 0;
                }else {
                    selectedCount++;
                    selection[getAdapterPosition()-1] = 1;
                }
                // Tells listeners the new selected count, then redraws every cell so that the
                // check icons match selection.
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                host.getContext().sendBroadcast(intent);
                notifyDataSetChanged();
            }else {
                try {
                    // If removeIfEmpty returns true for this album's song list, the album is not
                    // opened; an exception here is only logged and the album is still opened
                    // below.
                    if (host.removeIfEmpty(MediaLibraryUtils.getSongs("ALBUMS", "" + albums.get(getAdapterPosition() - 1).id), getAdapterPosition() - 1))
                        return;
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    final Intent intent = new Intent(host.getContext(), AlbumActivity.class);
                    intent.putExtra("EXTRA_ALBUM_ID", albums.get(getAdapterPosition() - 1).id);
                    intent.putExtra("EXTRA_ALBUM_NAME", albums.get(getAdapterPosition()-1).title);
                    intent.putExtra("EXTRA_ALBUM_ARTIST", albums.get(getAdapterPosition()-1).artist);
                    intent.putExtra("EXTRA_IMAGE_URI", MediaUris.getAlbumArtUri(albums.get(getAdapterPosition()-1).id).toString());
                    // Passes the cover card's transition name so the opened screen can share the
                    // element.
                    intent.putExtra("EXTRA_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(coverCard));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    ((SSmusicActivity) host.getContext()).handleIntent(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press always switches edit mode on and toggles the pressed cell, so a long
            // press on a cell that is already selected deselects it.
            editMode = true;
            if(selection[getAdapterPosition()-1] == 1){
                selectedCount--;
                selection[getAdapterPosition()-1] = 0;
            }else {
                selectedCount++;
                selection[getAdapterPosition()-1] = 1;
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            if(!titleShown){
                titleShown = true;
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }
            // SUM_ITEM carries the total album count alongside the selected count.
            intent.putExtra("SUM_ITEM", albums.size());
            host.getContext().sendBroadcast(intent);
            notifyDataSetChanged();
            // Returning true consumes the long press so that onClick does not also run for it.
            return true;
        }
    }

    /**
     * Header row; only the sort icon gets a listener, and the play-all and shuffle texts are
     * hidden at construction.
     */
    class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener{

        ImageView sortIcon;
        TextView playAllText;
        TextView shuffleAllText;
        View floatView;
        RelativeLayout headerLayout;

        public HeaderViewHolder(View v){
            super(v);

            headerLayout = v.findViewById(R.id.header);
            sortIcon = v.findViewById(R.id.sort_song);
            playAllText = v.findViewById(R.id.song_playall);
            playAllText.setVisibility(View.GONE);
            shuffleAllText = v.findViewById(R.id.song_shuffall);
            shuffleAllText.setVisibility(View.GONE);
            floatView = v.findViewById(R.id.float_view);

            sortIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks on a header that is no longer bound to a position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            switch (v.getId()) {
                case R.id.sort_song:
                    host.showSortMenu(v);
                    break;
            }
        }

    }

    public AlbumGridAdapter(AlbumFragment albumFragment) {
        this.host = albumFragment;
        this.context = albumFragment.getContext();
        app = (Common) host.getContext().getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // Always one more than the album count for the header, so a null list still shows the
        // header alone.
        return albums != null ? albums.size() + 1 : 1;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The album layout is inflated on every call; for view type 0 it goes unused and a
        // separate header layout is inflated.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_view_item_pro, parent, false);

        if (viewType == 1) {
            return new AlbumViewHolder(v);
        }
        else if (viewType == 0) {
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_header, parent, false);
            return new HeaderViewHolder(header);
        }
        else {
            return new AlbumViewHolder(v);
        }
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any running animation on a cell as it leaves the screen so that it does not
        // continue on a recycled view.
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // position 0 is the header, albums start at 1
        int pos = position - 1;
        switch (getItemViewType(position)) {
            case 1:
                final AlbumViewHolder h2 = (AlbumViewHolder) holder;
                // Outside edit mode both icons are hidden, so selection stays invisible until edit
                // mode is entered.
                if(editMode) {
                    if (selection[pos] == 1) {
                        h2.checkedIcon.setVisibility(View.VISIBLE);
                        h2.uncheckedIcon.setVisibility(View.GONE);
                    } else {
                        h2.checkedIcon.setVisibility(View.GONE);
                        h2.uncheckedIcon.setVisibility(View.VISIBLE);
                    }
                }else {
                    h2.checkedIcon.setVisibility(View.GONE);
                    h2.uncheckedIcon.setVisibility(View.GONE);
                }
                h2.titleText.setText(albums.get(pos).title);
                h2.subText.setText(albums.get(pos).artist);
                try {
                    // The callback sets visibility in both outcomes because a recycled holder may
                    // still carry GONE or VISIBLE from the album it showed before.
                    Picasso.with(context).load(MediaUris.getAlbumArtUri(albums.get(pos).id).toString()).into(h2.coverImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            h2.coverImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            h2.coverImage.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0:
                HeaderViewHolder h = (HeaderViewHolder)holder;
                // During edit mode the header is faded to 0.3 alpha and floatView is shown over
                // it.
                if(editMode){
                    h.floatView.setVisibility(View.VISIBLE);
                    h.headerLayout.setAlpha(0.3f);
                }else {
                    h.floatView.setVisibility(View.GONE);
                    h.headerLayout.setAlpha(1.0f);
                }
                // Theme color mode 2 gives a black sort icon; any other value gives white.
                if (ThemePrefs.getInt(context, "THEME_COLOR_MODE") == 2)
                    h.sortIcon.setColorFilter(context.getResources().getColor(R.color.black));
                else
                    h.sortIcon.setColorFilter(context.getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Replaces the list and allocates a new all-zero selection, so earlier selections are dropped;
     * with a null list the field becomes null and the exception is only logged.
     */
    public void setAlbums(ArrayList<Album> albums) {
        try {
            this.albums = albums;
            selection = new int[this.albums.size()];
            notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Marks every album selected (true) or none (false) and redraws; edit mode itself is not
     * changed.
     */
    void selectAll(boolean bool){
        if(bool) {
            for (int i = 0; i < selection.length; i++)
                selection[i] = 1;
            selectedCount = selection.length;
        }
        else {
            for (int i = 0; i < selection.length; i++)
                selection[i] = 0;
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header and exists only at position 0; every other position is type 1.
        return (position == 0) ? 0 : 1;
    }

    /**
     * Leaves edit mode and clears all selections and the counter; a null album list is caught and
     * logged.
     */
    void resetSelection(){
        try {
            editMode = false;
            titleShown = false;
            selection = new int[albums.size()];
            selectedCount = 0;
            notifyDataSetChanged();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Songs are appended album by album in list order, and playback starts at the first track only
     * when something was collected.
     */
    void playSelected(){
        try {
            selectedTracks.clear();
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] == 1) {
                    selectedTracks.addAll(MediaLibraryUtils.getSongs("ALBUMS", String.valueOf(albums.get(i).id)));
                }
            }
            if (selectedTracks != null && selectedTracks.size() > 0)
                app.getPlaybackController().playFrom(selectedTracks, 0);
            // The stop broadcast is sent whether or not any tracks were played.
            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            host.getContext().sendBroadcast(intent);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Works like playSelected but appends to the queue and has no exception handling, so a null
     * selection array propagates.
     */
    void addSelectedToQueue(){
        selectedTracks.clear();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] == 1) {
                selectedTracks.addAll(MediaLibraryUtils.getSongs("ALBUMS", String.valueOf(albums.get(i).id)));
            }
        }
        if (selectedTracks != null && selectedTracks.size() > 0)
            MediaUris.addToQueue(host.getContext(), selectedTracks);
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        host.getContext().sendBroadcast(intent);
    }

    /**
     * Edit mode is ended by broadcast before the add screen opens, and that screen opens only when
     * the selected albums yield at least one song.
     */
    public void openAddOption() {
        ArrayList<Song> selectedTracks = collectSelectedTracks();

        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
        if (selectedTracks != null && selectedTracks.size() > 0) {

            final Intent intent2 = new Intent(context, AddOptionActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The songs are wrapped in a SongList so that they can travel as one intent extra.
            intent2.putExtra("BOTTOM_ADD_DATA", new SongList(selectedTracks));
            ((SSmusicActivity)context).handleIntent(intent2);
        }
    }

    ArrayList<Song> collectSelectedTracks() {
        selectedTracks.clear();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] == 1) {
                selectedTracks.addAll(MediaLibraryUtils.getSongs("ALBUMS", String.valueOf(albums.get(i).id)));
            }
        }
        return selectedTracks;
    }

    /**
     * Enters edit mode with a reported count of 0 and a title update, but does not clear existing
     * selections or selectedCount.
     */
    void enterEditMode(){
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", albums.size());
        host.getContext().sendBroadcast(intent);
        notifyDataSetChanged();
    }

    @Override
    public String getLabel(int position) {
        try {
            // The label is the title's first character. An empty title, a null title, the header
            // row or an out-of-range position gives "-".
            return Character.toString(albums.get(position - 1).title.charAt(0));
        }catch (Exception e){
            e.printStackTrace();
            return "-";
        }
    }

}
