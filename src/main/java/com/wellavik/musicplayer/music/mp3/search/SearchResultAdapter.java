/*
 * Fills a RecyclerView with search results that mix songs, albums, artists, genres and String
 * section headers in one list. getItemViewType maps the runtime class of each element to a code
 * from 0 to 4. onCreateViewHolder passes that code to createItemHolder, which inflates a matching
 * layout and holder, and onBindViewHolder casts the holder back and fills it from the same
 * element. The list comes from setItems, which redraws every row, and each click handler reads
 * that list at its holder's current adapter position. Tapping a song plays it alone through the
 * application's playback controller, while tapping an album, artist or genre starts another
 * activity with extras describing the item.
 */
package com.wellavik.musicplayer.music.mp3.search;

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
import com.wellavik.musicplayer.music.mp3.genre.GenreAdapter;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.bar.MusicVisualizer;
import com.wellavik.musicplayer.music.mp3.models.Album;
import com.wellavik.musicplayer.music.mp3.models.Artist;
import com.wellavik.musicplayer.music.mp3.models.Genre;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The raw, untyped List lets one list hold several model classes plus String headers; the
 * view-type code is the only link between an element and the holder that shows it.
 */
public class SearchResultAdapter extends RecyclerView.Adapter {

    /**
     * Read by binding and by every click handler; it stays null until setItems is called, and
     * getItemCount reports 0 in that case, so no row is bound before then.
     */
    private List items;
    /**
     * Holds the application context, not the activity, and is used for image loading, plural
     * strings and starting activities.
     */
    private Context context;
    private SearchActivity activity;
    private Common app;

    /**
     * The application context is read twice, once as a plain Context and once cast to Common, so
     * the application class must be a Common or the cast throws ClassCastException.
     */
    public SearchResultAdapter(SearchActivity activity) {
        this.context = activity.getApplicationContext();
        this.app = (Common) activity.getApplicationContext();
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.size();
    }
    /**
     * The viewType codes here must match those returned by getItemViewType. Songs and artists
     * share the same list-row layout but get different holders, while albums and genres use grid
     * layouts.
     */
    public BaseViewHolder createItemHolder (ViewGroup parent, int viewType) {
        switch (viewType){
            case 0: {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_view_item_song_page_pro, parent, false);
                return new SongViewHolder(view);
            }
            case 1: {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.grid_view_item_pro, parent, false);
                return new AlbumViewHolder(view);
            }
            case 2: {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.layout_header, parent, false);
                return new HeaderViewHolder(view);
            }
            case 3: {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_view_item_song_page_pro, parent, false);
                return new ArtistViewHolder(view);
            }
            case 4: {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.grid_view_item_genre, parent, false);
                return new GenreViewHolder(view);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is built by createItemHolder, whose return type is BaseViewHolder, so this
        // cast matches what onCreateViewHolder produced.
        bindItemHolder((BaseViewHolder)holder, position);
    }
    public void bindItemHolder (BaseViewHolder holder, int position) {
        // The type is recomputed from the element at this position with the same checks that chose
        // the holder, so each case's cast pairs an element with the holder class created for its
        // type.
        switch (getItemViewType(position)) {
            case 0: {
                SongViewHolder viewHolder = (SongViewHolder) holder;
                Song song = (Song) items.get(position);
                viewHolder.title.setText(song.title);
                viewHolder.subtitle.setText(song.artist);
                // The cover is looked up by the song's album id, so songs from the same album show
                // the same image.
                ImageLoader.getInstance().displayImage(MediaUris.getAlbumArtUri(song.albumId)
                        .toString(), viewHolder.icon);
                break;
            }
            case 1: {
                AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
                Album album = (Album) items.get(position);
                viewHolder.title.setText(album.title);
                viewHolder.subtitle.setText(album.artist);
                ImageLoader.getInstance().displayImage(MediaUris.getAlbumArtUri(album.id)
                        .toString(), viewHolder.image);
                break;
            }
            case 2: {
                HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                // A header row is a plain String element in the list, and that string is the text
                // shown.
                viewHolder.header.setText((String)items.get(position));
                break;
            }
            case 3: {
                final ArtistViewHolder viewHolder = (ArtistViewHolder) holder;
                final Artist artist= (Artist) items.get(position);
                viewHolder.title.setText(artist.name);
                // The icon is shown only when Picasso loads the image and set to GONE when loading
                // fails, so it takes no space in the row. A recycled holder whose last load failed
                // stays hidden until a later load into it succeeds.
                Picasso.with(context).load(artist.imageUri)
                        .into(viewHolder.icon, new Callback() {
                            @Override
                            public void onSuccess() {
                                viewHolder.icon.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onError() {
                                viewHolder.icon.setVisibility(View.GONE);
                            }
                        });
                // Both counts go through plural resources, so the wording follows the number and
                // the locale.
                String trackCountText = MediaUris.getPluralString(context, R.plurals.Ntracks,artist.trackCount);
                String albumCountText = MediaUris.getPluralString(
                        context.getApplicationContext(), R.plurals.Nalbums,
                        artist.albumCount);
                // The subtitle puts the album count text first, then " | ", then the track count
                // text.
                viewHolder.subtitle.setText(albumCountText+" | "+trackCountText);
                break;
            }
            case 4: {
                GenreViewHolder viewHolder = (GenreViewHolder) holder;
                Genre genre = (Genre)items.get(position);
                ImageLoader.getInstance().displayImage(genre.imageUri, viewHolder.image);
                viewHolder.title.setText(genre.name);
                // Genres show only an album count and no track count.
                String subTitle = MediaUris.getPluralString(activity.getApplicationContext(), R.plurals.Nalbums, genre.albumCount);
                viewHolder.subtitle.setText(subTitle);
                break;
            }
        }
    }
    /**
     * Keeps the given list itself and redraws all rows. Later edits the caller makes to that list
     * reach the screen only through another setItems or notify call.
     */
    public void setItems (List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in the order Song, Album, String, Artist, Genre, and the first match
        // decides the code.
        if (items.get(position) instanceof Song) {
            return 0; // song
        } else if (items.get(position) instanceof Album) {
            return 1; // album
        } else if (items.get(position) instanceof String) {
            return 2; // header
        } else if (items.get(position) instanceof Artist) {
            return 3; // artist
        } else if (items.get(position) instanceof Genre){
            return 4; //genre
        }
        // unknown item type, no holder is created for it
        return 5;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder (parent, viewType);
    }
    /**
     * Gives createItemHolder and bindItemHolder one shared holder type that covers all five row
     * kinds.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }
    class SongViewHolder extends BaseViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView subtitle;
        private ImageView defaultIcon;
        private ImageView icon;
        private RelativeLayout selectLayout;
        private MusicVisualizer visualizer;


        public SongViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.listViewTitleText);
            subtitle = itemView.findViewById(R.id.listViewSubText);
            icon = itemView.findViewById(R.id.listViewLeftIcon);
            defaultIcon = itemView.findViewById(R.id.image_song_default);
            // The default song image is made visible once, when the holder is created, and binding
            // never changes it.
            defaultIcon.setVisibility(View.VISIBLE);
            selectLayout = itemView.findViewById(R.id.select_song);
            visualizer = itemView.findViewById(R.id.visualizer);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row tapped before the list is laid out again after setItems has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // A new one-element list is handed to playFrom with start index 0, so only the tapped
            // song is queued, not the other results.
            Song item = (Song) items.get(getAdapterPosition());
            ArrayList<Song> collection = new ArrayList<>();
            collection.add(item);
            app.getPlaybackController().playFrom(collection, 0);
        }
    }
    class AlbumViewHolder extends BaseViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private ImageView uncheckedIcon;
        private ImageView checkedIcon;
        private CardView coverCard;


        public AlbumViewHolder(View itemView) {
            super(itemView);
            // The cover is as wide as the screen width divided by Common.getLayoutType(), which
            // must not be zero for this integer division. The height is that width minus 20 dp.
            // For example, 1080 px / 3 = 360 px wide, and if dpToPx returns 60 the cover is
            // 300 px tall.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels / Common.getLayoutType();
            title = itemView.findViewById(R.id.gridViewTitleText);
            subtitle = itemView.findViewById(R.id.gridViewSubText);
            image = itemView.findViewById(R.id.gridViewImage);
            coverCard = itemView.findViewById(R.id.gridViewImage1);
            checkedIcon = itemView.findViewById(R.id.has_choose);
            uncheckedIcon = itemView.findViewById(R.id.has_not_choose);
            // The cast requires the card's parent in grid_view_item_pro to be a RelativeLayout.
            // The size is set once per holder, not on each bind, so it does not follow a later
            // change of the layout type.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverCard.getLayoutParams();
            params.width = width;
            params.height = width - DisplayUtils.dpToPx(context, 20.0F);
            coverCard.setLayoutParams(params);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Album item = (Album) items.get(getAdapterPosition());
            // The art URI in the extras is built from the same album id that bind uses to load the
            // cover.
            Intent i = new Intent(context, AlbumActivity.class);
            i.putExtra("EXTRA_ALBUM_ID", item.id);
            i.putExtra("EXTRA_ALBUM_NAME", item.title);
            i.putExtra("EXTRA_ALBUM_ARTIST", item.artist);
            i.putExtra("EXTRA_IMAGE_URI", MediaUris.getAlbumArtUri(item.id).toString());
            // This flag is required because context is the application context, which has no task
            // of its own to start an activity in.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
    class ArtistViewHolder extends BaseViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView subtitle;
        private ImageView icon;
        private ImageView uncheckedIcon;
        private ImageView checkedIcon;
        private RelativeLayout selectLayout;


        public ArtistViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.listViewTitleText);
            subtitle = itemView.findViewById(R.id.listViewSubText);
            icon = itemView.findViewById(R.id.listViewLeftIcon);
            checkedIcon = itemView.findViewById(R.id.has_choose);
            uncheckedIcon = itemView.findViewById(R.id.has_not_choose);
            selectLayout = itemView.findViewById(R.id.select_song);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Artist item = (Artist) items.get(getAdapterPosition());
            // Opens ActivityCommon with the artist name as the title, the marker from
            // ArtistListAdapter that names the caller, and the numeric id passed as a String.
            Intent i = new Intent(context, ActivityCommon.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("TITLE_FRAGMENT", item.name);
            i.putExtra("CALL_FROM_CLASS", ArtistListAdapter.callFromClass);
            i.putExtra("ADAPTER_VALUE", String.valueOf(item.id));
            context.startActivity(i);
        }
    }
    class HeaderViewHolder extends BaseViewHolder {
        public TextView header;

        /**
         * The typeface is set once, at holder creation, and every header bound into this holder
         * later keeps it.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.section_header);
            header.setTypeface(FontUtils.getTypeface(activity.getApplicationContext(),
                    "Futura-Bold-Font"));
        }
    }
    class GenreViewHolder extends BaseViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private ImageView uncheckedIcon;
        private ImageView checkedIcon;


        public GenreViewHolder(View itemView) {
            super(itemView);
            // Grid cells are sized the same way as album covers: the screen width divided by the
            // layout type, with the height 20 dp less than the width.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels / Common.getLayoutType();
            title = itemView.findViewById(R.id.gridViewTitleText);
            subtitle = itemView.findViewById(R.id.gridViewSubText);
            image = itemView.findViewById(R.id.gridViewImage);
            checkedIcon = itemView.findViewById(R.id.has_choose);
            uncheckedIcon = itemView.findViewById(R.id.has_not_choose);
            // The card is kept in a local variable here because, unlike the album holder, nothing
            // reads it after construction.
            CardView coverCard = itemView.findViewById(R.id.gridViewImage1);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverCard.getLayoutParams();
            params.width = width;
            params.height = width - DisplayUtils.dpToPx(context, 20.0F);
            coverCard.setLayoutParams(params);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Genre item = (Genre) items.get(getAdapterPosition());
            Intent i = new Intent(context, ActivityCommon.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("TITLE_FRAGMENT", item.name);
            i.putExtra("CALL_FROM_CLASS", GenreAdapter.FROM_GENRES);
            // Same extras as the artist click, but with CALL_FROM_CLASS set to FROM_GENRES and
            // the genre id as the value.
            i.putExtra("ADAPTER_VALUE", String.valueOf(item.id));
            context.startActivity(i);
        }
    }

}
