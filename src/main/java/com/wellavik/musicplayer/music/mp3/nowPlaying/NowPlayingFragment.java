/*
 * Builds one page of the now-playing screen for the song at the index passed in the POSITION
 * argument, taking the song list from the hosting NowPlayingActivity. onCreateView picks a layout
 * from theme preferences, then fills in title, artist and cover art and wires the favorite button
 * and an overflow menu. Cover art comes either from image bytes stored in ThemePrefs or from an
 * asynchronous ImageLoader request, while title and artist are read from the audio file's tags on
 * a background AsyncTask. Both asynchronous paths write into views and into songInfo held in
 * fields, so those fields are set before either task starts. The favorite toggle and the repeat
 * dialog reach playback state through the application object cast to Common.
 */
package com.wellavik.musicplayer.music.mp3.nowPlaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.DialogSoglacho.CustomRepeatDialog;
import com.wellavik.musicplayer.music.mp3.activities.AlbumDetailFragment;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.edge.model.SmoothInterpolator;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;
import com.wellavik.musicplayer.music.mp3.fragments.ArtistDetailFragment;
import com.wellavik.musicplayer.music.mp3.util.FontUtils;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.SongInfo;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class NowPlayingFragment extends Fragment {

    private View rootView;

    private ImageView favoriteButton;

    private TextView songNameView;

    private TextView artistAlbumView;
    /**
     * Index into NowPlayingActivity.songs, read from the POSITION argument; songInfo and the song
     * menu both look up this page's song by it.
     */
    private int position;
    private Context appContext;
    /**
     * Loaded in onCreateView before the cover and tag loaders start; the cover loader also stores
     * the loaded album art into it.
     */
    private SongInfo songInfo;
    private ImageButton overflowButton;

    /**
     * Built once per view with the now_playing_overflow_menu items and shown anchored to
     * overflowButton.
     */
    private PopupMenu overflowMenu;

    private Common app;

    private ImageView coverArtView, defaultCoverView;

    /**
     * Set only when the soglacho_prover theme preference equals "true", ignoring case; gates the
     * preference-driven layout and cover-image choices.
     */
    boolean soglachoEnabled = false;

    /**
     * 1 selects the fill layout and 2 the fill_pro layout; style 2 also gets circular cover art.
     */
    int layoutStyle;

    /**
     * The steps run in order (layout, margins, view lookup, menu, then the songInfo load), because
     * the cover and tag loaders both read songInfo and write to the views looked up earlier. Any
     * exception from the songInfo load up to starting the tag task is caught and printed, so the
     * marquee state and the overflow click listener are still set and the view is still returned.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        app = (Common) getActivity().getApplicationContext();
        // layoutStyle ends up 1 only when this flag is on and STYLE_NOW is 1, and 2 in every other
        // case.
        if(ThemePrefs.getString(getContext(), "soglacho_prover").equalsIgnoreCase("true")){
            soglachoEnabled = true;

            if(ThemePrefs.getInt(getContext(), "STYLE_NOW") == 1){
                layoutStyle = 1;
                rootView = inflater.inflate(R.layout.fragment_playlist_pager_fill, container,
                        false);
            } else {
                layoutStyle = 2;
                rootView = inflater.inflate(R.layout.fragment_playlist_pager_fill_pro, container,
                        false);
            }
        }  else {
            layoutStyle = 2;
            rootView = inflater.inflate(R.layout.fragment_playlist_pager_fill_pro, container,
                    false);
        }

        // Keep the song info above the navigation bar
        RelativeLayout songInfoLayout = rootView.findViewById(R.id.songInfoLayout);
        int navigationBarHeight= DisplayUtils.getNavigationBarHeight(getActivity());
        // A height of 0 leaves the layout params untouched; otherwise a value of 144 gives a
        // bottom margin of 144 pixels. setMargins also resets the left, top and right margins to
        // 0.
        if (navigationBarHeight!=0){
            // The cast requires songInfoLayout to sit directly in a ConstraintLayout in whichever
            // layout was inflated.
            ConstraintLayout.LayoutParams params= (ConstraintLayout.LayoutParams) songInfoLayout.getLayoutParams();
            params.setMargins(0,0,0,navigationBarHeight);
            songInfoLayout.setLayoutParams(params);
        }

        appContext = getActivity().getApplicationContext();
        // getArguments() must be non-null here; a missing POSITION key yields 0, which selects the
        // first song.
        position = getArguments().getInt("POSITION");
        songNameView = rootView.findViewById(R.id.songName);
        artistAlbumView = rootView.findViewById(R.id.artistAlbumName);

        favoriteButton = rootView.findViewById(R.id.favorite_song);
        // The touch listener, not a click listener, performs the favorite toggle.
        attachTouchAnimation(favoriteButton);

        coverArtView = rootView.findViewById(R.id.coverArt);
        defaultCoverView = rootView.findViewById(R.id.image_def);

        songNameView.setTypeface(FontUtils.getTypeface(appContext, "Futura-Bold-Font"));
        artistAlbumView.setTypeface(FontUtils.getTypeface(appContext, "Futura-Book-Font"));

        overflowButton = rootView.findViewById(R.id.now_playing_overflow_icon);

        overflowMenu = new PopupMenu(getActivity(), overflowButton);
        overflowMenu.getMenuInflater().inflate(R.menu.now_playing_overflow_menu,
                overflowMenu.getMenu());

        try {

            // Only the repeat listener is attached to this popup.
            overflowMenu.setOnMenuItemClickListener(repeatMenuListener);

            songInfo = new SongInfo();

            // The host activity must be a NowPlayingActivity; otherwise the cast throws and the
            // outer catch skips the rest of the song setup.
            songInfo.load(getContext(), ((NowPlayingActivity) getActivity()).songs, position);
            // Sets the initial heart icon from the database, using this page's song id.
            if (app.getMusicDatabase().isFavorite(songInfo.getId()))
                favoriteButton.setImageResource(R.drawable.favorite_on);
            else favoriteButton.setImageResource(R.drawable.favorite_off);

            if (soglachoEnabled){
                // Value 2 selects a user image saved as bytes in ThemePrefs instead of the song's
                // album art. Layout style 2 reads the circular variant and style 1 reads the full
                // variant.
                if(ThemePrefs.getInt(getContext(), "STYLE_NOW_IMAGE_DEFAULT") == 2){
                    if (layoutStyle == 2){
                        try {
                            Bitmap bitmap = DisplayUtils.getCircleBitmap(DisplayUtils.decodeBitmap(ThemePrefs.getImageData(getContext(), "NOW_IMMAGE_CIRCLE_BYTE")));
                            // A null decode result or any exception keeps the default cover view
                            // visible on top of coverArtView.
                            if (bitmap!=null){
                                defaultCoverView.setVisibility(View.GONE);
                                coverArtView.setImageBitmap(bitmap);
                            } else
                                defaultCoverView.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            defaultCoverView.setVisibility(View.VISIBLE);
                        }
                    }  else {
                        try {
                            Bitmap bitmap = DisplayUtils.decodeBitmap(ThemePrefs.getImageData(getContext(), "NOW_IMMAGE_FULL_BYTE"));
                            if (bitmap!=null){
                                defaultCoverView.setVisibility(View.GONE);
                                coverArtView.setImageBitmap(bitmap);
                            } else
                                defaultCoverView.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            defaultCoverView.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    // The request runs asynchronously; the callbacks fire later and update the
                    // views found above.
                    ImageLoader.getInstance().displayImage(songInfo.getAlbumArtUri(), coverArtView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Keeps the loaded bitmap on songInfo as well as showing it.
                            songInfo.setAlbumArt(loadedImage);
                            defaultCoverView.setVisibility(View.GONE);
                            if (layoutStyle == 2){
                                // Style 2 scales to a fixed 500 by 500 square before
                                // circle-cropping, so a 1200 by 800 cover is stretched rather than
                                // cropped; filter false turns off bilinear filtering.
                                Bitmap finalBitmap = Bitmap.createScaledBitmap(loadedImage,500,500,false);
                                coverArtView.setImageBitmap(DisplayUtils.getCircleBitmap(finalBitmap));
                            } else
                                coverArtView.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure this branch shows the placeholder drawable whatever the
                            // layout style.
                            defaultCoverView.setImageResource(R.drawable.cover_placeholder);

                            defaultCoverView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }

                    });


                }

            } else {

                // Same loading flow as above, for the case where the theme flag is off.
                ImageLoader.getInstance().displayImage(songInfo.getAlbumArtUri(), coverArtView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        songInfo.setAlbumArt(loadedImage);
                        defaultCoverView.setVisibility(View.GONE);
                        if (layoutStyle == 2){
                            Bitmap finalBitmap = Bitmap.createScaledBitmap(loadedImage,500,500,false);
                            coverArtView.setImageBitmap(DisplayUtils.getCircleBitmap(finalBitmap));
                        } else
                            coverArtView.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Failure shows the placeholder for style 2 and the default cover
                        // otherwise.
                        if(layoutStyle == 2)
                            defaultCoverView.setImageResource(R.drawable.cover_placeholder);
                        else
                            defaultCoverView.setImageResource(R.drawable.cover_default);

                        defaultCoverView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                });

            }

            // Read title and artist from the file's tags, falling back to the library data
            AsyncTask<Void, Void, Void> tagLoader = new AsyncTask<Void, Void, Void>() {
                // Both start empty, so a failed tag read leaves title empty and triggers the
                // fallback in onPostExecute.
                String title = "", artist = "";

                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the main thread and touches only songInfo's path and the two
                    // strings, never a view.
                    File finalFile = new File(songInfo.getPath());

                    try {
                        // getTagOrCreateAndSetDefault returns a tag object even for files that
                        // carry none, so getFirst can be called on it directly.
                        Tag tag = AudioFileIO.read(finalFile)
                                .getTagOrCreateAndSetDefault();

                        title = tag.getFirst(FieldKey.TITLE);
                        artist = tag.getFirst(FieldKey.ARTIST);

                    } catch (Exception e1) {
                        // A read failure is only logged; the empty strings then drive the
                        // fallback.
                        e1.printStackTrace();

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the main thread after doInBackground finishes, so setting view text
                    // here is allowed.
                    super.onPostExecute(result);
                    try {
                        // An empty tag title switches to library data: songInfo's title and a
                        // combined line such as "Artist X - Album Y". With a tag title, only the
                        // tag's artist is shown, without the album.
                        if (title.equalsIgnoreCase("")) {
                            try {
                                songNameView.setText(songInfo.getTitle());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Used only when songInfo's title itself throws.
                                songNameView.setText("UnknownSong");
                            }

                            artistAlbumView.setText(songInfo.getArtist() + " - "
                                    + songInfo.getAlbum());
                        } else {
                            songNameView.setText(title);
                            artistAlbumView.setText(artist);
                        }

                        // Selection is what lets a TextView with marquee ellipsizing scroll long
                        // text.
                        songNameView.setSelected(true);
                        artistAlbumView.setSelected(true);

                    } catch (Exception e) {

                        // Any exception above, including a null tag value reaching
                        // equalsIgnoreCase, falls back to the same library text.
                        songNameView.setText(songInfo.getTitle());
                        artistAlbumView.setText(songInfo.getArtist() + " - "
                                + songInfo.getAlbum());

                        e.printStackTrace();
                    }

                }
            };
            // Starts only after songInfo is loaded, since the background step reads
            // songInfo.getPath().
            tagLoader.execute();



        } catch (Exception e) {
            e.printStackTrace();
        }




        // Repeated outside the try so selection is set even when the try block failed before the
        // tag task ran.
        songNameView.setSelected(true);
        artistAlbumView.setSelected(true);
        overflowButton.setOnClickListener(overflowClickListener);

        return rootView;
    }

    /**
     * Opens the overflow popup built in onCreateView.
     */
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            overflowMenu.show();
        }
    };

    /**
     * Returns false for every item, whether or not it acted on it.
     */
    private PopupMenu.OnMenuItemClickListener repeatMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.custom_repeat:
                        try {


                                /* AB1-AB2 Mode */
                            if (app.isInitialized()) {
                                // The A-B repeat dialog opens only when the application reports
                                // itself initialized; otherwise a toast asks the user to start
                                // playback.
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                CustomRepeatDialog dialog = new CustomRepeatDialog();
                                dialog.show(transaction, "repeatCustomDialog");
                            }
                            else
                                Toast.makeText(appContext, R.string.start_playback_to_activate_ab_repeat, Toast.LENGTH_SHORT).show();

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Builds the argument bundle for an album or artist detail page of this page's song and hands
     * the fragment to the activity. Unknown items return false before any fragment is built, so f
     * is always assigned when setArguments runs.
     */
    private PopupMenu.OnMenuItemClickListener songMenuListener = item -> {

        Bundle args = new Bundle();
        NowPlayingActivity activity = (NowPlayingActivity) getActivity();
        Fragment f;
        switch (item.getItemId()) {
            case R.id.go_to_this_album:

                f = new AlbumDetailFragment();

                // Album pages get the album as title, the artist as subtitle and the album id as
                // the selection value.
                args.putString("HEADER_TITLE", activity.songs.get(position).album);
                args.putString("HEADER_SUB_TITLE", activity.songs.get(position).artist);
                args.putString("FROM_WHERE", "ALBUMS");
                args.putLong("SELECTION_VALUE", activity.songs.get(position).albumId);

                break;
            case R.id.go_to_this_artist:

                f = new ArtistDetailFragment();

                // Artist pages swap title and subtitle, select by artist id, and also get a cover
                // path built from the album id's art URI.
                args.putString("HEADER_TITLE", activity.songs.get(position).artist);
                args.putString("HEADER_SUB_TITLE", activity.songs.get(position).album);
                args.putString("FROM_WHERE", "ARTIST");
                args.putLong("SELECTION_VALUE", activity.songs.get(position).artistId);
                args.putString("COVER_PATH", MediaUris.getAlbumArtUri(activity.songs.get(position).albumId).toString());

                break;

            default:
                return false;
        }

        f.setArguments(args);
        ((NowPlayingActivity) getActivity()).showFragment(f);
        return false;
    };

    /**
     * Scales the view up on press and back on release; the release also performs the favorite
     * toggle when the view is favoriteButton.
     */
    private void attachTouchAnimation(View view) {
        final Interpolator interpolator = new SmoothInterpolator();
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            long downTime;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        // Press grows the view to 120% in 70 ms; release returns it to 100% over
                        // 400 ms.
                        v.animate()
                                .scaleX(1.2f)
                                .scaleY(1.2f)
                                .setDuration(70)
                                .setInterpolator(interpolator);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(400)
                                .setInterpolator(interpolator);

                        switch (v.getId()) {

                            case R.id.favorite_song:
                                try {
                                    // Toggles and then re-reads the favorite state of the
                                    // service's current song rather than songInfo, and sets the
                                    // icon from the re-read value.
                                    app.getMusicDatabase().toggleFavorite(app.getMusicService().getCurrentSong());
                                    boolean isLove = app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().id);
                                    if (isLove)
                                        favoriteButton.setImageResource(R.drawable.favorite_on);
                                    else favoriteButton.setImageResource(R.drawable.favorite_off);


                                    // Sends the new state to MainService as the UPDATE_FAVORITE_UI
                                    // action with the is_love extra.
                                    Intent intent = new Intent(getContext(), MainService.class);
                                    intent.setAction("UPDATE_FAVORITE_UI");
                                    intent.putExtra("is_love", isLove);
                                    getActivity().startService(intent);
                                } catch (Exception e) {
                                    // Any failure here is logged, and the icon is left as it was.
                                    e.printStackTrace();
                                }
                                break;
                        }
                        break;


                    }
                }
                // Returning true consumes every touch event, so the view gets no separate click
                // handling.
                return true;
            }
        });
    }
}
