/*
 * Shows a bottom playback bar with the current song's title, artist, blurred album art, play/pause
 * state and a wave visualizer, and swaps it for a row of edit-mode actions on request. Views are
 * looked up once in onCreateView, and every other method assumes that has run. Updates arrive
 * through uiReceiver, registered only between onStart and onStop: edit-mode actions switch rows
 * through updateEditMode, and other intents refresh the song text and the play icon. Song data
 * comes from the music service when the Common application reports it initialized, and otherwise
 * from the saved queue loaded off the main thread. currentSong and albumArtUri, filled by
 * updateNowPlaying and loadAlbumArt, are read later by the queue button and by the tap that opens
 * NowActivity.
 */
package com.wellavik.musicplayer.music.oppomp3.bottom;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.dialog.QueueDialog;
import com.wellavik.musicplayer.music.mp3.edge.model.BitmapBlur;
import com.wellavik.musicplayer.music.mp3.edge.model.ButtonActionBinder;
import com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.now.NowActivity;
import com.squareup.picasso.Picasso;
import image.effects.transform.blur.BlurTransformation;

import java.util.ArrayList;

public class MainBottomFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    RelativeLayout headerLayout;
    RelativeLayout normalLayout;
    LinearLayout editModeLayout;
    RelativeLayout renameLayout;
    RelativeLayout playLayout;
    RelativeLayout shareLayout;
    RelativeLayout addLayout;
    RelativeLayout deleteLayout;
    RelativeLayout removeLayout;
    RelativeLayout simpleOneLayout;
    RelativeLayout editTagLayout;
    /**
     * The application object, cast to Common in onCreateView; it supplies the music service and
     * the saved-queue database.
     */
    private Common appContext;
    private TextView titleText;
    private TextView artistText;
    private ImageView nextButton;
    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nowListButton;
    private View disableClickView;
    /**
     * Set by loadAlbumArt and passed on by openNowPlaying; it stays null until a song's art has
     * been requested.
     */
    private String albumArtUri;
    private View gradientView;

    private MusicVisualizerWave visualizerWave;
    private GradientDrawable gradientBackground;

    /**
     * Replaced by a new dialog on each queue-button press.
     */
    private QueueDialog bottomSheet;

    /**
     * Written by the background task in updateNowPlaying when the service is not ready.
     */
    private ArrayList<Song> songList;
    /**
     * Set by either path of updateNowPlaying and read by onClick to find the album art for the
     * queue dialog; it is null until one of them succeeds.
     */
    private Song currentSong;

    private boolean isEnabled = true;




    private View themeBackgroundView;

    private ImageView albumArtView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_fragment_bottom_bar, container, false);

        // The cast only succeeds if the application class is Common or a subclass of it.
        appContext = (Common) getActivity().getApplicationContext();

        simpleOneLayout = rootView.findViewById(R.id.simple_one);
        // The touch listener consumes every event, so this layout opens NowActivity only through
        // the tap rules in setupTapListener.
        setupTapListener(simpleOneLayout);

        visualizerWave = rootView.findViewById(R.id.wave_visua_wave);

        headerLayout = rootView.findViewById(R.id.panel_header);
        normalLayout = rootView.findViewById(R.id.layout_normal);
        editModeLayout = rootView.findViewById(R.id.layout_editmode);

        themeBackgroundView = rootView.findViewById(R.id.bg_bottom_theme);

        renameLayout = rootView.findViewById(R.id.bot_rename);
        // Rename starts hidden and only updateEditMode shows it, on the playlist page.
        renameLayout.setVisibility(View.GONE);
        playLayout = rootView.findViewById(R.id.bot_play);
        addLayout = rootView.findViewById(R.id.bot_add);
        shareLayout = rootView.findViewById(R.id.bot_share);
        deleteLayout = rootView.findViewById(R.id.bot_delete);
        removeLayout = rootView.findViewById(R.id.bot_remove);
        // Remove starts hidden and is shown by updateEditMode for the playlist, favorite and
        // playlist-child pages.
        removeLayout.setVisibility(View.GONE);
        editTagLayout = rootView.findViewById(R.id.bot_edit_tag);

        ButtonActionBinder.bind(playLayout, getContext(), "bot_play");
        ButtonActionBinder.bind(addLayout, getContext(), "bot_add");
        ButtonActionBinder.bind(shareLayout, getContext(), "bot_share");
        ButtonActionBinder.bind(deleteLayout, getContext(), "bot_delete");
        ButtonActionBinder.bind(renameLayout, getContext(), "bot_rename");
        ButtonActionBinder.bind(removeLayout, getContext(), "bot_remove");
        ButtonActionBinder.bind(editTagLayout, getContext(), "bot_edit_tag");

        nextButton = rootView.findViewById(R.id.main_next);
        playPauseButton = rootView.findViewById(R.id.main_playpause);
        previousButton = rootView.findViewById(R.id.main_previous);
        nowListButton = rootView.findViewById(R.id.now_list);
        nowListButton.setOnClickListener(this);
        titleText = rootView.findViewById(R.id.title_text);
        artistText = rootView.findViewById(R.id.artist_text);

        // Mode 2 gives a white bar with black icons and text. Mode 1 uses the stored
        // SET_THEME_COLOR, and any other value uses the default color; both use white icons. The
        // mode is read only here, so a change shows only when the view is built again.
        if (ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE") == 2) {//white
            ((GradientDrawable) themeBackgroundView.getBackground()).setColor(getContext().getResources().getColor(R.color.white));
            nextButton.setColorFilter(getContext().getResources().getColor(R.color.black));
            playPauseButton.setColorFilter(getContext().getResources().getColor(R.color.black));
            previousButton.setColorFilter(getContext().getResources().getColor(R.color.black));
            nowListButton.setColorFilter(getContext().getResources().getColor(R.color.round_bg_main_ac));
            titleText.setTextColor(getContext().getResources().getColor(R.color.black));
            artistText.setTextColor(getContext().getResources().getColor(R.color.black));

            ((ImageView) renameLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.black));
            ((ImageView) playLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.black));
            ((ImageView) addLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.black));
            ((ImageView) shareLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.black));
            ((ImageView) deleteLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.black));
            ((ImageView) removeLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.black));
            ((ImageView) editTagLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.black));
        } else {
            // The preference is read a second time here, so modes 1 and any other value differ
            // only in the background color.
            if (ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE") == 1) {
                ((GradientDrawable) themeBackgroundView.getBackground()).setColor(ThemePrefs.getInt(getContext(), "SET_THEME_COLOR"));
            } else {
                ((GradientDrawable) themeBackgroundView.getBackground()).setColor(getContext().getResources().getColor(R.color.round_bg_main_ac));
            }

            nextButton.setColorFilter(getContext().getResources().getColor(R.color.white));
            playPauseButton.setColorFilter(getContext().getResources().getColor(R.color.white));
            previousButton.setColorFilter(getContext().getResources().getColor(R.color.white));
            nowListButton.setColorFilter(getContext().getResources().getColor(R.color.white));
            ((ImageView) renameLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.white));
            ((ImageView) playLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.white));
            ((ImageView) addLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.white));
            ((ImageView) shareLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.white));
            ((ImageView) deleteLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.white));
            ((ImageView) removeLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.white));
            ((ImageView) editTagLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(R.color.white));
        }
        ButtonActionBinder.bind(nextButton, getContext(), "next");
        ButtonActionBinder.bind(previousButton, getContext(), "previous");
        ButtonActionBinder.bind(playPauseButton, getContext(), "playpause");

        albumArtView = rootView.findViewById(R.id.previous_image_end);
        disableClickView = rootView.findViewById(R.id.disable_click_view);
        gradientView = rootView.findViewById(R.id.bot_gradien);

        // The bar's gradient drawable is handed to the visualizer in updatePlayPauseIcon, so the
        // wave and the bar share this one drawable object.
        gradientBackground = (GradientDrawable) gradientView.getBackground();

        return rootView;
    }

    int[] normalColors = {R.color.color_flashlight, R.color.color_off_screen, R.color.color_silent,
            R.color.color_auto_rotate, R.color.color_hotspot_tool, R.color.colorLocation,
            R.color.color6, R.color.color7, R.color.color8, R.color.color101,
            R.color.color12, R.color.color21, R.color.color31};

    /**
     * True shows an overlay view over the bar and dims the edit row to 30 percent; false hides the
     * overlay and restores full opacity. updateEditMode also hides the overlay when it leaves edit
     * mode.
     */
    public void setDisableClick(boolean enable) {
        if (enable == true) {
            disableClickView.setVisibility(View.VISIBLE);
            editModeLayout.setAlpha(0.3f);
        } else {
            disableClickView.setVisibility(View.INVISIBLE);
            editModeLayout.setAlpha(1f);
        }

    }

    int[] editModeColors = {R.color.color7, R.color.color8, R.color.color91,
            R.color.color1, R.color.av_orange, R.string.abc_font_family_subhead_material,
            R.color.color_silent, R.color.color_auto_rotate, R.color.color_hotspot_tool};

    /**
     * Runs on the main thread because it is registered without a handler, so it may touch the
     * views directly.
     */
    BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                updateEditMode(false, null);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                // The extra carries a count, and rename and edit-tag are shown at full opacity
                // only when it is exactly 1: a count of 3 dims a visible rename to 0.3, and a
                // count of 1 restores it and binds its action again. Without the extra, nothing
                // changes.
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    if (renameLayout.getVisibility() == View.VISIBLE) {
                        if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1) {
                            renameLayout.setAlpha(0.3f);
                            renameLayout.setFocusableInTouchMode(false);
                        } else {
                            renameLayout.setAlpha(1f);
                            ButtonActionBinder.bind(renameLayout, getContext(), "bot_rename");
                        }

                    }
                    if (editTagLayout.getVisibility() == View.VISIBLE) {
                        if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1) {
                            editTagLayout.setAlpha(0.3f);
                            editTagLayout.setFocusableInTouchMode(false);
                        } else {
                            editTagLayout.setAlpha(1f);
                            ButtonActionBinder.bind(editTagLayout, getContext(), "bot_edit_tag");
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE")) {
                // With EDIT_MODE true the page must be present, because updateEditMode calls
                // equalsIgnoreCase on it; with false the page is ignored.
                String page = intent.getStringExtra("EDIT_MODE_PAGE");
                updateEditMode(intent.getBooleanExtra("EDIT_MODE", false), page);
            } else if (intent.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                updatePlayPauseIcon();
            } else {
                // Any other intent, such as the now-playing update without that extra, refreshes
                // the song and the icon 100 ms later on the thread that built the Handler, here
                // the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateNowPlaying();
                        updatePlayPauseIcon();
                    }
                }, 100);
            }
        }
    };



    /**
     * Builds the art URI from the song's albumId and keeps it for openNowPlaying before Picasso
     * loads a 200 by 200 image, blurs it and puts it into albumArtView.
     */
    private void loadAlbumArt(Song song) {
        albumArtUri = MediaUris.getAlbumArtUri(song.albumId).toString();
        try {
            Picasso.with(getContext()).load(albumArtUri)
                    .resize(200, 200)
                    .transform(new BlurTransformation(100, 0))
                    .into(albumArtView);
        } catch (Exception e1) {
            albumArtView.setImageResource(0);
        }

    }

    /**
     * Fades oldView to zero alpha, and only when that animation ends hides it and starts fading
     * newView in, so the two rows never fade at the same time.
     */
    private void fadeOutThen(final View oldView, final View newView) {
        oldView.animate()
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // If the fade-out is cancelled instead of ending, this does not run and
                        // newView is not faded in.
                        oldView.setVisibility(View.INVISIBLE);
                        fadeIn(newView);
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animator arg0) {

                    }
                });
    }

    /**
     * Raises alpha to 1 from the view's current alpha, which is 0 after an earlier fadeOutThen.
     */
    private void fadeIn(final View newView) {
        newView.animate()
                .alpha(1f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                        // Made visible at the start so the rising alpha can be seen; fadeOutThen
                        // leaves the view INVISIBLE.
                        newView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {

                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });
    }

    /**
     * Times and positions a single press: DOWN records its start, and UP decides whether to open
     * NowActivity. The fields live in the listener, so each view given to this method keeps its
     * own press state.
     */
    private void setupTapListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY, upX, upY;
            long upTime, downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        upTime = System.currentTimeMillis();
                        upX = event.getX();
                        upY = event.getY();

                        // a long press without vertical movement is ignored
                        if (upTime - downTime >= 200 && !(Math.abs(upY - downY) > 30)) {
                            Math.abs(upY - downY);
                            break;
                        }
                        // quick tap or vertical swipe
                        openNowPlaying();
                        break;
                }
                // Returning true consumes every event, including MOVE and CANCEL, so the view's
                // own click handling never sees them.
                return true;
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void updateNowPlaying() {
        // When the service is not ready, the song is taken from the saved queue at the saved
        // position, which defaults to 0. If the list is empty or the position is out of range, the
        // views keep their text.
        if (appContext.isInitialized()) {
            // With the service ready, its current song is shown; a null song leaves the earlier
            // text and art in place.
            currentSong = appContext.getMusicService()
                    .getCurrentSong();
            if (currentSong != null) {
                titleText.setText(currentSong.title);
                artistText.setText(currentSong.artist);
                loadAlbumArt(currentSong);
            }
        } else {
            try {
                // The queue and position are read on the thread pool, and the views are touched
                // only in onPostExecute, which runs on the main thread. Any failure is printed,
                // not rethrown.
                new AsyncTask<Void, Void, Void>() {
                    int position = 0;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            songList = appContext.getMusicDatabase()
                                    .getSavedQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {
                            // Example: with 5 saved songs, position 4 shows the last song and
                            // position 5 changes nothing. If loading failed and songList is still
                            // null, the size call throws, and the catch below prints the
                            // exception.
                            if (songList.size() > 0 && position < songList.size()) {
                                currentSong = songList.get(position);
                                titleText.setText(songList.get(position).title);
                                artistText.setText(songList.get(position).artist);
                                loadAlbumArt(songList.get(position));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Selection is what lets a TextView set to marquee ellipsizing scroll its text; it runs at
        // once, before the background task finishes.
        titleText.setSelected(true);
        artistText.setSelected(true);
    }

    /**
     * Starts NowActivity as a new task. Song name, artist and art URI are added as extras only
     * when the title differs from the literal compared below. Any failure, such as a fragment with
     * no context, is printed.
     */
    private void openNowPlaying() {
        try {
            Intent intent = new Intent(getContext(), NowActivity.class);
            if (!titleText.getText()
                    .equals("Tunevale")) {
                intent.putExtra("EXTRA_SONG_NAME", titleText.getText());
                intent.putExtra("EXTRA_ARTIST", artistText.getText());
                // Null until loadAlbumArt has run for some song.
                intent.putExtra("EXTRA_IMAGE_URI", albumArtUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the text and icon each time the fragment returns to the foreground, because
     * broadcasts sent while stopped are not received.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateNowPlaying();
        updatePlayPauseIcon();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * True shows the edit row with the actions that suit the page and fades the normal row out;
     * false fades the edit row out and the normal row back in. Page names are compared, ignoring
     * case, with the app's string resources, so they must match those texts.
     */
    public void updateEditMode(boolean show, String page) {
        ViewGroup top, bot;
        if (show) {

            // Default edit row: delete and add shown, remove, rename and edit-tag hidden. The
            // album, artist, genres, setting and folder pages keep this default.
            deleteLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.VISIBLE);
            removeLayout.setVisibility(View.GONE);
            renameLayout.setVisibility(View.GONE);
            editTagLayout.setVisibility(View.GONE);

            if (page.equalsIgnoreCase(getContext().getResources()
                    .getString(R.string.title_alb))) {

            } else if (page.equalsIgnoreCase(getContext().getResources()
                    .getString(R.string.title_artist))) {

            } else if (page.equalsIgnoreCase(getContext().getResources()
                    .getString(R.string.title_playlist))) {
                // Playlist page: delete is swapped for rename and remove, and add stays.
                deleteLayout.setVisibility(View.GONE);
                renameLayout.setVisibility(View.VISIBLE);
                removeLayout.setVisibility(View.VISIBLE);
            } else if (page.equalsIgnoreCase(getContext().getResources()
                    .getString(R.string.title_track))) {
                // Track page: edit-tag is added to delete and add.
                editTagLayout.setVisibility(View.VISIBLE);
            } else if (page.equalsIgnoreCase(getContext().getResources()
                    .getString(R.string.title_genres))) {

            } else if (page.equalsIgnoreCase(getContext().getResources()
                    .getString(R.string.title_setting))) {

            } else if (page.equalsIgnoreCase(getContext().getResources()
                    .getString(R.string.title_folder))) {

            } else if (page.equalsIgnoreCase(getString(R.string.favorite))) {
                // Favorite page: only remove is shown.
                deleteLayout.setVisibility(View.GONE);
                addLayout.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);
            } else if (page.equalsIgnoreCase(getContext().getResources()
                    .getString(R.string.playlist_child))) {
                // Playlist-child page: remove replaces delete, and add stays.
                deleteLayout.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);
            }

            top = normalLayout;
            bot = editModeLayout;
        } else {

            // Leaving edit mode also lifts the overlay set by setDisableClick, whatever it was.
            disableClickView.setVisibility(View.INVISIBLE);

            bot = normalLayout;
            top = editModeLayout;
        }

        // top fades out first and bot fades in after it, which is why the two variables are
        // swapped between the branches.
        fadeOutThen(top, bot);
    }

    /**
     * Playing shows the pause icon and starts the wave on the bar's gradient; paused shows the
     * play icon and fades the wave out.
     */
    public void updatePlayPauseIcon() {
        if (appContext.isInitialized()) {

            if (appContext.getMusicService()
                    .isPlaying()) {
                playPauseButton.setImageResource(R.drawable.music_pause);
                visualizerWave.start(gradientBackground);
            } else {
                playPauseButton.setImageResource(R.drawable.music_play);
                visualizerWave.fadeOut();
            }
        } else {
            // Without a ready service the icon is reset, but the visualizer is left as it is.
            playPauseButton.setImageResource(R.drawable.music_play);
        }

    }

    /**
     * Receives these four actions until onStop() unregisters them. unregisterReceiver throws
     * IllegalArgumentException if the receiver is not registered, so each call here must be paired
     * with one call there.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        getActivity().registerReceiver(uiReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must pair with the registration in onStart; after this, the bar does not react to
        // broadcasts until onStart runs again.
        getActivity().unregisterReceiver(uiReceiver);
    }


    @Override
    public void onClick(View view) {

        // Only the now-list button is given this listener, so this is the only case.
        switch (view.getId()) {
            case R.id.now_list:
                // Uses execute(), which runs the task on AsyncTask's shared serial executor,
                // unlike the thread pool used in updateNowPlaying.
                new AsyncTask<Void, Void, Bitmap>() {
                    int blurRadius = 3;
                    float blurScale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            Uri selectedImageUri = MediaUris.getAlbumArtUri(currentSong.albumId);
                            // Loads the current song's album art, scaled by 0.04 and blurred with
                            // radius 3. A null currentSong, missing art or a read error is
                            // printed, and null is returned.
                            return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), selectedImageUri), blurScale, blurRadius);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        // The dialog is shown even when the blur failed, and then it receives
                        // null.
                        bottomSheet = new QueueDialog(result);
                        bottomSheet.show(getActivity().getSupportFragmentManager(), "BOTTOM_SHEET");
                    }
                }.execute();
                break;
        }
    }

}
