/*
 * Shows a list of Album objects as grid cells, with each cover sized from the screen width and
 * loaded with Picasso from the album's art URI. Until setAlbums supplies a list, getItemCount
 * reports zero. setAlbums also allocates selectionState to the list's size, so selection indices
 * line up with album positions. Outside edit mode, a tap opens AlbumActivity with the album's
 * details. In edit mode, a tap toggles that position's mark, adjusts selectedCount and broadcasts
 * the new total. getLabel gives each position a one-character label for LabelProvider.
 */
package com.wellavik.musicplayer.music.oppomp3.album;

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
import com.wellavik.musicplayer.music.mp3.album.AlbumActivity;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.models.Album;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.LabelProvider;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AlbumGridAdapter extends RecyclerView.Adapter implements LabelProvider {

    private ArrayList<Album> albums;
    private ArtistFragment fragment;
    /**
     * One entry per album position, where 1 means selected and any other value means unselected.
     * Only setAlbums assigns it, always as a fresh all-zero array sized to the new list.
     */
    private int[] selectionState;
    private Common app;
    boolean editMode = false;
    boolean allSelected = false;
    /**
     * Changed by onClick, by one for each toggle, and reset by setAlbums, so it tracks the
     * number of entries set to 1.
     */
    int selectedCount = 0;
    ArrayList<Song> selectedSongs = new ArrayList<>();

    public AlbumGridAdapter(ArtistFragment fragment) {
        this.fragment = fragment;
        // The application context is cast to Common, so the fragment must already have a context
        // and the application must be a Common.
        this.app = (Common) this.fragment.getContext().getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // A null list yields zero items, so no cell is bound or tapped before setAlbums has
        // created selectionState.
        return albums == null ? 0 : albums.size();
    }

    public AlbumGridAdapter.AlbumViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_pro,
                                                                     parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AlbumViewHolder) holder, position);
    }

    public void clearHolder(AlbumViewHolder holder) {
        // Clears any animation on a holder leaving the window, so it does not carry over when the
        // holder is reused for another album.
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    public void bindHolder(final AlbumGridAdapter.AlbumViewHolder holder, int position) {
        // Selection marks are only shown in edit mode
        if (editMode) {
            // Every branch sets both icons because holders are recycled. A reused cell would
            // otherwise keep the marks of the album it showed before.
            if (selectionState[position] != 1) {
                holder.notChooseIcon.setVisibility(View.VISIBLE);
                holder.chooseIcon.setVisibility(View.GONE);
            } else {
                holder.chooseIcon.setVisibility(View.VISIBLE);
                holder.notChooseIcon.setVisibility(View.GONE);
            }
        } else {
            holder.chooseIcon.setVisibility(View.GONE);
            holder.notChooseIcon.setVisibility(View.GONE);
        }
        holder.title.setText(albums.get(position).title);
        holder.subText.setText(albums.get(position).artist);
        try {
            // The callback sets the cover's visibility on both success and failure, so a recycled
            // holder never keeps the state of an earlier image. An exception thrown while starting
            // the load is only logged.
            Picasso.with(fragment.getContext()).load(MediaUris.getAlbumArtUri(albums.get(position).id).toString())
                    .into(holder.cover, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.cover.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            holder.cover.setVisibility(View.GONE);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLabel(int position) {
        try {
            // The label is the title's first character; for example, "Abbey Road" gives "A". An
            // empty or null title, or an out-of-range position, throws, and the label falls back
            // to "-".
            return String.valueOf(albums.get(position).title.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
        // Replacing the list drops every selection: the new array holds zeros and the count
        // restarts. The list passed in must not be null, because its size is read here.
        this.selectionState = new int[this.albums.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        clearHolder((AlbumViewHolder) holder);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        private TextView title;
        private TextView subText;
        private ImageView cover;
        private CardView cardView;
        private ImageView chooseIcon;
        private ImageView notChooseIcon;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            // w is the cell width in pixels, the screen width divided by Common.getLayoutType();
            // for example, 1080 px and 3 give w = 360. The card is then w minus 2 dp wide and w
            // minus 21 dp tall. The stroke view is w wide and w minus 20 dp tall.
            final int w = Resources.getSystem().getDisplayMetrics().widthPixels / Common
                    .getLayoutType();
            this.title = itemView.findViewById(R.id.gridViewTitleText);
            this.subText = itemView.findViewById(R.id.gridViewSubText);
            this.cover = itemView.findViewById(R.id.gridViewImage);
            this.cardView = itemView.findViewById(R.id.gridViewImage1);
            chooseIcon = itemView.findViewById(R.id.has_choose);
            notChooseIcon = itemView.findViewById(R.id.has_not_choose);

            // The casts require the card and the stroke view to sit inside a RelativeLayout in
            // grid_view_item_pro.
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) cardView
                    .getLayoutParams();
            params1.width = w - DisplayUtils.dpToPx(fragment.getContext(), 2);
            params1.height = w - DisplayUtils.dpToPx(fragment.getContext(), 21);
            int m = DisplayUtils.dpToPx(fragment.getContext(), 0.5f);
            params1.setMargins(m, m, m, 0);
            this.cardView.setLayoutParams(params1);

            View cardStroke = itemView.findViewById(R.id.card_stroke);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardStroke
                    .getLayoutParams();
            params.width = w;
            params.height = w - DisplayUtils.dpToPx(fragment.getContext(), 20);
            cardStroke.setLayoutParams(params);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (editMode) {
                // The same adapter position is read and written, so the mark and selectedCount
                // change together. The broadcast carries the new total, and notifyDataSetChanged
                // redraws every cell so the new mark shows.
                if (selectionState[getAdapterPosition()] == 1) {
                    selectedCount--;
                    selectionState[getAdapterPosition()] = 0;
                } else {
                    selectedCount++;
                    selectionState[getAdapterPosition()] = 1;
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                fragment.getContext().sendBroadcast(intent);
                notifyDataSetChanged();
            } else {
                try {
                    // fragment.getContext() must be an ActivityCommon. Any failure here, including a failed
                    // cast, is only logged and nothing opens.
                    Intent intent = new Intent(fragment.getContext(), AlbumActivity.class);
                    intent.putExtra("EXTRA_ALBUM_ID",
                            albums.get(getAdapterPosition()).id);
                    intent.putExtra("EXTRA_ALBUM_NAME",
                            albums.get(getAdapterPosition()).title);
                    intent.putExtra("EXTRA_ALBUM_ARTIST",
                            albums.get(getAdapterPosition()).artist);
                    // The art URI is built from the album id just as bindHolder builds it, so the
                    // opened screen receives the same address Picasso loaded.
                    intent.putExtra("EXTRA_IMAGE_URI",
                            MediaUris.getAlbumArtUri(albums.get(getAdapterPosition()).id).toString());
                    intent.putExtra("EXTRA_IMAGE_TRANSITION_NAME",
                            ViewCompat.getTransitionName(cardView));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((ActivityCommon) fragment.getContext()).launchIntent(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes every long press, so a long press neither opens the album
            // nor toggles a selection.
            return true;
        }
    }
}
