/*
 * Shows and controls the current track on a full-screen now-playing screen, reading live state
 * from the music service held by the Common application object, or from the saved queue and
 * Preferences when that service is not initialized. onCreate sizes the layout and wires the
 * controls. onStart registers a broadcast receiver, and onResume reloads the song and starts a
 * once-per-second progress loop on the shared Handler. Shuffle, repeat, favorite and sleep-timer
 * changes are written to Preferences or the database and then announced to MainService with action
 * intents so its own UI follows. Album art is blurred on a background task and crossfaded between
 * two stacked image views, which take turns on each load.
 */
package com.wellavik.musicplayer.music.oppomp3.now;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.DialogSoglacho.CustomRepeatDialog;
import com.wellavik.musicplayer.music.mp3.artist.ArtistListAdapter;
import com.wellavik.musicplayer.music.mp3.album.AlbumActivity;
import com.wellavik.musicplayer.music.mp3.animation.FadeOutAnimator;
import com.wellavik.musicplayer.music.mp3.dialog.QueueDialog;
import com.wellavik.musicplayer.music.mp3.edge.ads.InterstitialAdHelper;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.edge.model.BitmapBlur;
import com.wellavik.musicplayer.music.mp3.edge.model.ButtonActionBinder;
import com.wellavik.musicplayer.music.mp3.edge.model.SmoothInterpolator;
import com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.services.MusicService;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.ActivityCommon;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The activity itself is the click listener only for the queue button registered in onCreate; the
 * other controls use dedicated listeners, touch listeners or ButtonActionBinder.
 */
public class NowActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Applied to the decor view in onCreate together with FLAG_LAYOUT_NO_LIMITS, so content draws
     * under the system bars; that is why the control panel later gets a bottom margin equal to the
     * navigation bar height.
     */
    final int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    ImageView playlistButton;
    private Common app;
    /**
     * Flipped by every toggleBackground call and picks which fade runnable runs next, so
     * consecutive album changes alternate between the two background views.
     */
    private boolean showingMainBackground = true;
    /**
     * Stays true until the first background fade runs; it lets the very first artwork appear on
     * subBackground at once, with no fade-in.
     */
    private boolean firstBackgroundLoad = true;
    private ImageView mainBackground;
    private ImageView subBackground;
    /**
     * Blurred artwork from the latest loadCurrentSong task, or null when that task returned
     * nothing; it is also handed to QueueDialog when the queue sheet opens.
     */
    private Bitmap albumArt;
    private MusicVisualizerWave visualizerWave;
    private InterstitialAdHelper adHelper = new InterstitialAdHelper();
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private CardView seekbarIndicatorParent;
    private TextView seekbarIndicatorText;
    private SeekBar seekBar;
    private TextView sleepTimerText;
    private TextView timerText;
    private TextView totalTimeText;
    private ImageView favoriteButton;
    private ImageView sleepButton;
    private ImageView equalizerButton;
    private ImageView overflowButton;
    private PopupMenu overflowMenu;
    private TextView titleText;
    private TextView artistText;
    /**
     * Written both on the main thread and inside the fallback AsyncTask's background work, and
     * read by the overflow menu to build album and artist intents.
     */
    private Song currentSong;
    private QueueDialog queueSheet;
    private ArrayList<Song> songList;
    private Handler handler;
    /**
     * Filled once in onCreate, from the service queue when the service is initialized and from the
     * database's saved queue otherwise.
     */
    public ArrayList<Song> queue;
    /**
     * Starts at 0, so the first load only builds a blurred background when the song's album id
     * differs from 0; later loads compare against the last album shown.
     */
    private long currentAlbumId;
    /**
     * Seconds left on the on-screen sleep countdown, set from the dialog slider (minutes times 60)
     * or copied from MainService.timerSecondsLeft.
     */
    private int sleepTimerSeconds;
    ImageView songImage;
    /**
     * Registered in onStart for the now-playing update action and unregistered in onStop. It
     * dispatches on which extra the intent carries, with the first matching branch winning, and
     * every branch ends by scheduling a visualizer refresh. A NullPointerException anywhere, such
     * as from a missing service, is caught and the rest of the update is skipped.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // New-track update: the seek bar counts whole seconds, so a duration of 215,000 ms
                // gives a maximum of 215. The open queue sheet, if any, redraws so its highlighted
                // row follows.
                if (intent.hasExtra("JUST_UPDATE_UI")) {
                    try {
                        seekBar.setMax((int) app.getMusicService().getMediaPlayer().getDuration() / 1000);
                        seekBar.setProgress(0);
                        totalTimeText.setText(Common.formatTime(app.getMusicService().getMediaPlayer().getDuration()));
                        if (queueSheet != null) {
                            queueSheet.getAdapter().notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.post(progressUpdater);
                    playPauseButton.setImageResource(R.drawable.music_pause);
                    if (app.isInitialized()) {
                        // The new track is rewound to its start before the art, favorite icon and
                        // title are refreshed.
                        app.getMusicService().getMediaPlayer().seekTo(0);
                    }
                    loadAlbumArt();
                    updateFavoriteIcon();
                    loadCurrentSong();
                } else if (intent.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                    if (app.isInitialized()) {
                        if (app.getMusicService().isPlaying()) {
                            playPauseButton.setImageResource(R.drawable.music_pause);
                            handler.post(progressUpdater);
                        } else {
                            playPauseButton.setImageResource(R.drawable.music_play);
                            handler.removeCallbacks(progressUpdater);
                        }
                    }
                } else if (intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                    updateRepeatIcon();
                    updateShuffleIcon();
                    updateRepeatLabel();
                } else {
                    // Any other update only reloads the title, artist and background.
                    loadCurrentSong();
                }
                scheduleVisualizer();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Posted by toggleBackground when control moves from the main to the sub view. With artwork it
     * places the bitmap on subBackground and fades it in; on the first load it shows it
     * immediately and returns. With no artwork it paints subBackground in the main color and still
     * fades it in.
     */
    Runnable subBackgroundFade = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstBackgroundLoad = false;
                subBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                if (firstBackgroundLoad) {
                    firstBackgroundLoad = false;
                    subBackground.setImageBitmap(albumArt);
                    subBackground.setVisibility(View.VISIBLE);
                    return;
                }
                subBackground.clearColorFilter();
                subBackground.setImageBitmap(albumArt);
            }
            subBackground.setVisibility(View.VISIBLE);
            final Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            subBackground.startAnimation(mAnimation);
        }
    };
    /**
     * Posted when control moves back to the main view. It puts the new artwork, or the main color
     * when there is none, on mainBackground, then fades subBackground out and hides it when the
     * animation ends, leaving mainBackground visible.
     */
    Runnable mainBackgroundFade = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstBackgroundLoad = false;
                mainBackground.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                final Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }
                });
                subBackground.startAnimation(mAnimation);
            } else {
                mainBackground.clearColorFilter();
                mainBackground.setImageBitmap(albumArt);
                final Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        subBackground.setVisibility(View.INVISIBLE);
                    }
                });
                try {
                    subBackground.startAnimation(mAnimation);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };
    /**
     * Toggles SHUFFLE_MODE between 0 and 1; any non-zero stored value counts as on, so a click
     * then resets it to 0. The preference is written even without a running service, and the
     * service is switched only when it is initialized.
     */
    View.OnClickListener shuffleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View fview) {
            if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0) {
                if (app.isInitialized()) {
                    app.getMusicService().enableShuffle();
                }
                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
            } else {
                if (app.isInitialized()) {
                    app.getMusicService().disableShuffle();
                }
                Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
            }
            updateShuffleIcon();
            // Asks MainService to refresh its own controls so they match the new shuffle state.
            Intent intent = new Intent(getApplicationContext(), MainService.class);
            intent.setAction("UP_DATE_SV_UI");
            startService(intent);
        }
    };
    View.OnClickListener repeatClickListener = fview -> onRepeatModeClick(fview);
    /**
     * Reads the player position in milliseconds, shows it, then reposts itself one second later.
     * If any call throws, for example because the service is gone, the repost is skipped and the
     * loop stops until something posts it again.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                long currentPosition = app.getMusicService().getMediaPlayer().getCurrentPosition();
                Log.d("currentPosition", " = " + currentPosition);
                // Progress is in seconds, so 61,500 ms becomes 61, while the text is formatted
                // from the full millisecond value.
                seekBar.setProgress((int) currentPosition / 1000);
                timerText.setText(Common.formatTime((int) currentPosition));
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Posted one second after a drag ends and removed when the next drag starts, so the indicator
     * stays visible while the user keeps adjusting.
     */
    private Runnable hideSeekIndicatorTask = () -> hideSeekIndicator();
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // A fresh touch cancels any pending hide before showing the time indicator.
            handler.removeCallbacks(hideSeekIndicatorTask);
            seekbarIndicatorParent.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                // The maximum is refreshed from the current duration on every change while the
                // player is prepared, and the indicator text changes only for user drags, not for
                // the progress loop's updates.
                if (app.getMusicService().isPrepared()) {
                    seekBar.setMax((int) app.getMusicService().getMediaPlayer().getDuration() / 1000);
                    if (fromUser) {
                        seekbarIndicatorText.setText(Common.formatTime(seekBar.getProgress() * 1000));
                    }
                }
            } catch (Exception mExeption) {
                mExeption.printStackTrace();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek bar works in seconds, so the value is multiplied by 1000 before seeking;
            // for example, progress 90 seeks to 90,000 ms.
            int currentPosition = seekBar.getProgress();

            if (app.isInitialized()) {
                app.getMusicService().getMediaPlayer().seekTo(currentPosition * 1000);
            } else {
                // Without a running service, the position is only saved to preferences (in
                // milliseconds, as it is read back) and shown in the timer text.
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, currentPosition * 1000);
                timerText.setText(Common.formatTime(seekBar.getProgress() * 1000));
            }
            handler.postDelayed(hideSeekIndicatorTask, 1000);
        }
    };
    /**
     * Every branch returns false. The album and artist entries read currentSong, and a missing
     * song throws inside the outer try and is swallowed.
     */
    private PopupMenu.OnMenuItemClickListener overflowMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                Intent intent;
                switch (item.getItemId()) {
                    case R.id.custom_repeat:
                        try {
                            // A-B repeat setup needs a running service; without one only a toast
                            // is shown.
                            if (app.isInitialized()) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                CustomRepeatDialog dialog = new CustomRepeatDialog();
                                dialog.show(transaction, "repeatCustomDialog");
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.start_playback_to_activate_ab_repeat, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception mExeption) {
                            mExeption.printStackTrace();
                        }
                        return false;
                    case R.id.go_to_this_album:

                        intent = new Intent(getApplicationContext(), AlbumActivity.class);
                        intent.putExtra("EXTRA_ALBUM_ID", currentSong.albumId);
                        intent.putExtra("EXTRA_ALBUM_NAME", currentSong.album);
                        intent.putExtra("EXTRA_ALBUM_ARTIST", currentSong.artist);
                        // The album screen receives the album-art URI built from the album id, as
                        // well as the album's id, name and artist.
                        intent.putExtra("EXTRA_IMAGE_URI", MediaUris.getAlbumArtUri(currentSong.albumId).toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return false;
                    case R.id.go_to_this_artist:
                        // Opens the shared list screen for this artist, passing the artist id as a
                        // string and the marker ArtistListAdapter uses to identify its caller.
                        intent = new Intent(getApplicationContext(), ActivityCommon.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("TITLE_FRAGMENT", currentSong.artist);
                        intent.putExtra("CALL_FROM_CLASS", ArtistListAdapter.callFromClass);
                        intent.putExtra("ADAPTER_VALUE", String.valueOf(currentSong.artistId));
                        startActivity(intent);
                        return false;
                    default:
                        return false;
                }
            } catch (Exception me) {
                me.printStackTrace();
            }
            return false;
        }
    };
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            overflowMenu.show();
        }
    };
    // Counts the sleep timer down once per second and pauses playback when it reaches zero.
    private Runnable sleepTimerTask = new Runnable() {

        @Override
        public void run() {
            // Decrements before displaying, so a 900-second timer shows 899 on its first run. The
            // repost comes before the zero check, so the removeCallbacks that follows cancels that
            // repost and the loop ends exactly at zero.
            sleepTimerSeconds--;
            if (sleepTimerText != null) {
                sleepTimerText.setText(MediaUris.formatTime(getApplicationContext(), sleepTimerSeconds));
            }
            handler.postDelayed(this, 1000);
            if (sleepTimerSeconds == 0) {

                if (app.isInitialized()) {
                    // Playback is paused through the controller only if the service is
                    // initialized, but the toast is shown either way.
                    app.getPlaybackController().pause();
                }
                Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Used as the Cancel button action of the set-timer dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Used as the negative button action of the running-timer dialog.
     */
    private static void dismissDialog2(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Replaces normal clicks for the favorite, sleep and equalizer buttons. ACTION_DOWN enlarges
     * the view, and ACTION_UP shrinks it back and runs the action chosen by view id, so the action
     * fires on release. Returning true consumes every touch event, so no separate click listener
     * is involved.
     */
    private void setupTouchAnimation(final View v) {

        final Interpolator interp = new SmoothInterpolator();

        v.setOnTouchListener(new View.OnTouchListener() {
            private float DownX, DownY;
            long t;

            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        t = System.currentTimeMillis();
                        DownX = e.getX();
                        DownY = e.getY();
                        // Grows to 1.2 times its size over 70 ms; the release animation returns to
                        // normal size over 400 ms.
                        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(70).setInterpolator(interp);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(400).setInterpolator(interp);
                        int vId = view.getId();
                        switch (vId) {
                            case R.id.now_sleep:
                                showSleepTimerDialog();
                                break;
                            case R.id.now_eq:
                                Intent intent = new Intent(getApplicationContext(), EqualizerActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.favorite_song:
                                try {
                                    boolean isFavorite;
                                    // After toggling, the database is queried again so the icon
                                    // and the is_love extra sent to MainService reflect the stored
                                    // state rather than a guess.
                                    app.getMusicDatabase().toggleFavorite(app.getMusicService().getCurrentSong());

                                    if (app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().songId)) {
                                        favoriteButton.setImageResource(R.drawable.favorite_on);
                                        isFavorite = true;
                                    } else {
                                        favoriteButton.setImageResource(R.drawable.favorite_off);
                                        isFavorite = false;
                                    }
                                    Intent intent1 = new Intent(getApplicationContext(), MainService.class);
                                    intent1.setAction("UPDATE_FAVORITE_UI");
                                    intent1.putExtra("is_love", isFavorite);
                                    startService(intent1);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                                break;
                        }
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored value 2 selects the day theme, 1 and 3 select NowTheme, and any other value keeps
        // the manifest theme. setTheme has to run before super.onCreate and setContentView to take
        // effect.
        int theme = ThemePrefs.getInt(this, "THEME_COLOR_MODE");
        switch (theme) {
            case 2:
                setTheme(R.style.AppThemeDay);
                break;
            case 1:
            case 3:
                setTheme(R.style.NowTheme);
                break;
        }
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

        setContentView(R.layout.activity_now_ssms);
        app = (Common) getApplicationContext();
        handler = new Handler();
        queue = (app.isInitialized())
                ? app.getMusicService().getQueue()
                : app.getMusicDatabase().getSavedQueue();

        mainBackground = findViewById(R.id.bg_main);
        subBackground = findViewById(R.id.bg_sub);
        visualizerWave = findViewById(R.id.wave_visua_wave);
        titleText = findViewById(R.id.song_name);
        artistText = findViewById(R.id.sub_name);
        ConstraintLayout playingLayout = findViewById(R.id.now_playing_controls_header_parent);

        // Because the layout extends under the navigation bar, this margin keeps the playback
        // controls above it.
        int bottomMargin = DisplayUtils.getNavigationBarHeight(this);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playingLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, bottomMargin);
        playingLayout.setLayoutParams(layoutParams);

        // The cover is half the screen height minus 100dp, capped at the screen width minus 100dp
        // and floored at 200dp. For a 1080x1920 px screen where 100dp converts to 300 px: 960 -
        // 300 = 660, the cap of 780 leaves it at 660, and the floor of 600 does not apply, so the
        // cover is 660 px square.
        int coverSize = (DisplayUtils.getScreenSize(getApplicationContext()).y / 2) - DisplayUtils.dpToPx(getApplicationContext(), 100);
        int maxCoverSize = DisplayUtils.getScreenSize(getApplicationContext()).x - DisplayUtils.dpToPx(getApplicationContext(), 100);
        if (coverSize > maxCoverSize) {
            coverSize = maxCoverSize;
        }
        if (coverSize < DisplayUtils.dpToPx(getApplicationContext(), 200)) {
            coverSize = DisplayUtils.dpToPx(getApplicationContext(), 200);
        }

        CardView imageLayout = findViewById(R.id.card_img);
        ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) imageLayout.getLayoutParams();
        layoutParams1.width = coverSize;
        layoutParams1.height = coverSize;
        imageLayout.setLayoutParams(layoutParams1);
        songImage = findViewById(R.id.img_song);
        try {
            // The shared-element entry transition waits for Picasso. Both the success callback and
            // the placeholder fallback resume it, so the transition starts whether or not the
            // cover loads.
            supportPostponeEnterTransition();
            Bundle bundle = getIntent().getExtras();
            String imageUri = bundle.getString("EXTRA_IMAGE_URI");
            titleText.setText(bundle.getString("EXTRA_SONG_NAME"));
            artistText.setText(bundle.getString("EXTRA_ARTIST"));
            // The transition name comes from the launching screen's extras so that the cover image
            // pairs with the matching view there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String transitionName = bundle.getString("EXTRA_IMAGE_TRANSITION_NAME");
                songImage.setTransitionName(transitionName);
            }
            Picasso.with(this).load(imageUri).noFade().into(songImage, new Callback() {
                @Override
                public void onSuccess() {
                    supportStartPostponedEnterTransition();
                }

                @Override
                public void onError() {
                    Picasso.with(NowActivity.this).load(R.drawable.cover_placeholder).noFade().into(songImage);
                    supportStartPostponedEnterTransition();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        playlistButton = findViewById(R.id.now_list);
        playlistButton.setOnClickListener(this);
        playPauseButton = findViewById(R.id.playPauseButton);

        nextButton = findViewById(R.id.nextButton);
        previousButton = findViewById(R.id.previousButton);

        shuffleButton = findViewById(R.id.shuffleButton);
        repeatButton = findViewById(R.id.repeatButton);
        shuffleButton.setOnClickListener(shuffleClickListener);
        repeatButton.setOnClickListener(repeatClickListener);

        // Next, previous and play/pause are bound through ButtonActionBinder with an action name
        // each, not through listeners in this class.
        ButtonActionBinder.bind(nextButton, this, "next");
        ButtonActionBinder.bind(previousButton, this, "previous");
        ButtonActionBinder.bind(playPauseButton, this, "playpause");

        seekbarIndicatorParent = findViewById(R.id.seekbarIndicatorParent);
        seekbarIndicatorText = findViewById(R.id.seekbarIndicatorText);
        seekBar = findViewById(R.id.nowPlayingSeekBar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        timerText = findViewById(R.id.duration_text_now);
        totalTimeText = findViewById(R.id.duration_text_now_sum);
        favoriteButton = findViewById(R.id.favorite_song);
        sleepButton = findViewById(R.id.now_sleep);
        equalizerButton = findViewById(R.id.now_eq);
        setupTouchAnimation(favoriteButton);
        setupTouchAnimation(sleepButton);
        setupTouchAnimation(equalizerButton);

        overflowButton = findViewById(R.id.now_playing_overflow_icon);
        overflowButton.setOnClickListener(overflowClickListener);
        // The overflow menu is built once here and shown by overflowClickListener on each tap.
        overflowMenu = new PopupMenu(this, overflowButton, Gravity.RIGHT);
        overflowMenu.getMenuInflater().inflate(R.menu.now_playing_overflow_menu, overflowMenu.getMenu());
        overflowMenu.setOnMenuItemClickListener(overflowMenuListener);
        // A vertical swipe longer than 60dp closes the screen.
        findViewById(R.id.set_touch).setOnTouchListener(new View.OnTouchListener() {
            float downY, upY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        upY = event.getY();
                        // Only the vertical distance between press and release counts; horizontal
                        // movement is ignored.
                        if (Math.abs(upY - downY) > DisplayUtils.dpToPx(getApplicationContext(), 60)) {
                            onBackPressed();
                        }
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the on-screen sleep countdown and the progress loop when the screen goes away.
        handler.removeCallbacks(sleepTimerTask);
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the title and background catch up with track
        // changes made while the activity was hidden.
        loadCurrentSong();
        scheduleVisualizer();
        // When playing, the progress loop starts and the early return skips refreshAllUi. In every
        // other case the loop is stopped and the play icon is shown. Both paths then run the same
        // icon refresh and the same times loaded from preferences.
        if (app.isInitialized()) {
            if (app.getMusicService().isPlaying()) {
                playPauseButton.setImageResource(R.drawable.music_pause);
                handler.post(progressUpdater);
                refreshPlaybackUi();
                return;
            } else {
                playPauseButton.setImageResource(R.drawable.music_play);
                handler.removeCallbacks(progressUpdater);
            }
        } else {
            handler.removeCallbacks(progressUpdater);
            playPauseButton.setImageResource(R.drawable.music_play);
        }
        refreshAllUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is active only between onStart and onStop, so updates broadcast while the
        // screen is stopped are missed and onResume reloads state instead.
        IntentFilter f = new IntentFilter();
        f.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        registerReceiver(updateReceiver, f);
        // Preloads through adHelper on each start; onBackPressed calls loadAd on the same helper.
        adHelper.preload(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(updateReceiver);
    }

    /**
     * Redraws every control from saved state. The preference durations are in milliseconds: a
     * saved total of 200,000 and position of 45,000 give a seek bar maximum of 200, progress of 45
     * and matching time texts.
     */
    private void refreshAllUi() {
        updateRepeatIcon();
        updateShuffleIcon();
        updateRepeatLabel();
        updateFavoriteIcon();

        totalTimeText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
        timerText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        seekBar.setMax(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        seekBar.setProgress(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0) / 1000);
    }

    /**
     * Performs the same steps as refreshAllUi on the playing path of onResume; the progress loop
     * posted just before it then replaces the saved position with the live one on its first run.
     */
    private void refreshPlaybackUi() {
        updateRepeatIcon();
        updateShuffleIcon();
        updateRepeatLabel();
        updateFavoriteIcon();

        totalTimeText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
        timerText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        seekBar.setMax(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        seekBar.setProgress(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0) / 1000);
    }

    private void updateShuffleIcon() {
        // 0 means shuffle off; any other stored value shows the shuffle-on icon.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0) {
            shuffleButton.setImageResource(R.drawable.shuffle_all_icon);
        } else {
            shuffleButton.setImageResource(R.drawable.now_shuff_on);
        }
    }

    private void updateFavoriteIcon() {
        try {
            // Throws NullPointerException when there is no service or current song; it is caught
            // and the icon keeps its previous state.
            if (app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().songId)) {
                favoriteButton.setImageResource(R.drawable.favorite_on);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_off);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void hideSeekIndicator() {
        // Runs a FadeOutAnimator on the seek time indicator; reached through hideSeekIndicatorTask
        // after a drag ends.
        new FadeOutAnimator(seekbarIndicatorParent, 300L, 0.9f, 0.0f, null).start();
    }

    /**
     * Load the current song to the main view.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadCurrentSong() {
        // Service path: the title and artist update at once, while the blur runs on an AsyncTask
        // whose result is applied on the main thread through toggleBackground.
        if (app.isInitialized()) {
            currentSong = app.getMusicService().getCurrentSong();
            if (currentSong != null) {
                titleText.setText(currentSong.title);
                artistText.setText(currentSong.artist);
                // Keyed by the album id, so the blurred background is
                // rebuilt only when the album changes. Two tracks from one album share the same
                // background.
                if (currentAlbumId != currentSong.albumId) {
                    currentAlbumId = currentSong.albumId;

                    new AsyncTask<Void, Void, Bitmap>() {
                        // These values are passed to BitmapBlur together with the album-art bitmap
                        // read through the content resolver.
                        float scale = 0.04f;
                        int blurRadius = 3;

                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            // Reads currentSong when the background work runs, which may already
                            // be a newer song than the one that started the task.
                            Uri uri = MediaUris.getAlbumArtUri(currentSong.albumId);
                            try {
                                // A missing or unreadable album-art file throws here; the
                                // exception is caught and null is returned, so the fade shows the
                                // plain color.
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, blurRadius);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap artwork) {
                            super.onPostExecute(artwork);
                            albumArt = artwork;
                            toggleBackground();
                        }
                    }.execute();
                }
            }
        } else {
            // load the current song from the saved playlist instead.
            try {
                // The saved queue, the saved position and the album check all run off the main
                // thread. An empty list or an out-of-range CURRENT_SONG_POSITION throws and is
                // caught, giving null. When the album is unchanged it also returns null without
                // blurring.
                new AsyncTask<Void, Void, Bitmap>() {
                    float scale = 0.04f;
                    int blurRadius = 3;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {
                            songList = app.getMusicDatabase().getSavedQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            currentSong = songList.get(position);

                            if (currentAlbumId != currentSong.albumId) {
                                currentAlbumId = currentSong.albumId;

                                Uri uri = MediaUris.getAlbumArtUri(currentSong.albumId);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri), scale, blurRadius);
                            }
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap artwork) {
                        super.onPostExecute(artwork);
                        // The title and artist are set here instead of in doInBackground because
                        // views may only be touched on the main thread.
                        if (currentSong != null) {
                            titleText.setText(currentSong.title);
                            artistText.setText(currentSong.artist);
                        }
                        albumArt = artwork;
                        toggleBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * this toggles the backgrounds to make a nice fade in animation.
     */
    public void toggleBackground() {
        // The pending fade of the same kind is removed before posting, so rapid loads do not queue
        // duplicate runs of one runnable.
        if (showingMainBackground) {
            showingMainBackground = false;
            handler.removeCallbacks(subBackgroundFade);
            handler.post(subBackgroundFade);
        } else {
            showingMainBackground = true;
            handler.removeCallbacks(mainBackgroundFade);
            handler.post(mainBackgroundFade);
        }
    }

    public void updateRepeatIcon() {
        // 0 shows normal repeat, 1 repeat-on, and both 2 and 3 share the repeat-one icon; any
        // other value leaves the icon unchanged.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0) {
            repeatButton.setImageResource(R.drawable.now_repeat);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2) {
            repeatButton.setImageResource(R.drawable.now_repeat_one);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
            repeatButton.setImageResource(R.drawable.now_repeat_on);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) {
            repeatButton.setImageResource(R.drawable.now_repeat_one);
        }
    }

    @Override
    public void onBackPressed() {
        // Asks adHelper to load its ad before the normal back handling finishes the activity.
        adHelper.loadAd();
        super.onBackPressed();
    }

    private void onRepeatModeClick(View view) {
        // Clearing NEED_COUNT first makes the updateRepeatLabel call hide the repeat-count panel
        // for any mode.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        updateRepeatLabel();
        // Cycles 0 to 1 to 2 and back to 0; mode 3 cancels A-B repeat (when the service is up) and
        // returns to 0. The branches form an else-if chain, so each click writes at most one new
        // mode, and values outside 0–3 are left alone.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2) {
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
            // Leaving mode 2 also sends TURNOFF_LOOP to MusicService.
            Intent intent = new Intent(getApplicationContext(), MusicService.class);
            intent.setAction("TURNOFF_LOOP");
            startService(intent);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) {
            if (app.isInitialized()) app.getMusicService().cancelAbRepeat();
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);

        }
        updateRepeatIcon();
        // MainService is told to refresh after every click, whatever the branch.
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        intent.setAction("UP_DATE_SV_UI");
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.now_list:
                // A new sheet is created on each tap with the current blurred art; it is kept in
                // queueSheet so the receiver can refresh its adapter on track changes.
                queueSheet = new QueueDialog(albumArt);
                queueSheet.show(getSupportFragmentManager(), "BOTTOM_SHEET");
                break;
        }
    }

    /**
     * Stops the local countdown and sends -1 as the time to MainService with the SET_TIME_PAUSE
     * action.
     */
    private void cancelSleepTimer(DialogInterface dialog, int id) {
        handler.removeCallbacks(sleepTimerTask);
        sleepTimerSeconds = 0;
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", -1);
        startService(intent);
    }

    private void applySleepTimer(SeekBar slidSetTimer, DialogInterface dialog, int which) {
        // The slider value is in minutes: 15 gives 900 seconds, which is both posted to the local
        // countdown and sent to MainService.
        int i = slidSetTimer.getProgress();
        sleepTimerSeconds = i * 60;
        handler.post(sleepTimerTask);
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", sleepTimerSeconds);
        startService(intent);
        dialog.dismiss();
    }

    private void scheduleVisualizer() {
        // Uses a fresh Handler rather than the shared one, so the onDestroy cleanup does not
        // remove it. After one second it shows and resumes the wave when playing and fades it out
        // otherwise; it does nothing without a running service.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    if (app.getMusicService().isPlaying()) {
                        visualizerWave.setVisibility(View.VISIBLE);
                        visualizerWave.resume();
                    } else {
                        visualizerWave.fadeOut();
                    }
                }
            }
        }, 1000);
    }

    private void loadAlbumArt() {
        // Requires the music service; it is called only from the receiver's new-track branch,
        // where a NullPointerException is caught.
        currentSong = app.getMusicService().getCurrentSong();
        Uri uri = MediaUris.getAlbumArtUri(currentSong.albumId);
        Picasso.with(this).load(uri).into(songImage);
        try {
            // If the album art cannot be loaded, cover_default is shown.
            Picasso.with(this).load(uri).into(songImage, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    songImage.setImageResource(R.drawable.cover_default);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateRepeatLabel() {
        LinearLayout mRepeatLayout = findViewById(R.id.repeat_layout);
        // The panel appears only when NEED_COUNT is true and a repeat mode is active. The title
        // names the mode and REPEAT_COUNT: mode 2 with count 3 shows "Repeat one: 3(times)". Mode
        // values other than 1–3 keep the previous title text.
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.NEED_COUNT, false) == true && Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) != 0) {
            mRepeatLayout.setAlpha(1f);
            mRepeatLayout.setVisibility(View.VISIBLE);
            TextView mTitleRepeat = findViewById(R.id.title_repeat);
            int mOption = Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0);
            int count = Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_COUNT, 0);
            if (mOption == 1) {
                mTitleRepeat.setText("Repeat playlist: " + count + "(times)");
            } else if (mOption == 2) {
                mTitleRepeat.setText("Repeat one: " + count + "(times)");
            } else if (mOption == 3) {
                mTitleRepeat.setText("Repeat AB: " + count + "(times)");
            }
            SwitchCompat onOffRepeat = findViewById(R.id.on_off_repeat);
            // The switch is checked before this call's listener is attached, so that listener does
            // not react to the setChecked.
            onOffRepeat.setChecked(true);
            onOffRepeat.setOnCheckedChangeListener((buttonView, status) -> onRepeatSwitchChanged(mRepeatLayout, buttonView, status));
        } else {
            mRepeatLayout.setVisibility(View.GONE);
        }
    }

    private void onRepeatSwitchChanged(LinearLayout mRepeatLayout, CompoundButton button, boolean status) {
        // Only switching off has an effect: it clears the count flag, resets repeat to 0, tells
        // MainService, and fades the panel out over 500 ms before removing it from the layout.
        if (status == false) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
            Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
            updateRepeatIcon();
            Intent intent = new Intent(getApplicationContext(), MainService.class);
            intent.setAction("UP_DATE_SV_UI");
            startService(intent);
            mRepeatLayout.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mRepeatLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    public void showSleepTimerDialog() {
        AlertDialog.Builder mBuilder;
        // A positive MainService.timerSecondsLeft means a timer is running. The dialog then shows
        // a live countdown with a Stop button; otherwise it shows a minutes slider with OK and
        // Cancel.
        if (MainService.timerSecondsLeft > 0) {
            // The local count is resynced from MainService, and any running countdown loop is
            // removed before a new one is posted, so only one loop decrements sleepTimerSeconds.
            handler.removeCallbacks(sleepTimerTask);
            sleepTimerSeconds = MainService.timerSecondsLeft;
            handler.post(sleepTimerTask);
            View dialogContentView = getLayoutInflater().inflate(R.layout.dialog_timer, null);
            LinearLayout linearLayoutSetTime = dialogContentView.findViewById(R.id.settime_layout);
            linearLayoutSetTime.setVisibility(View.GONE);
            LinearLayout linearLayoutCount = dialogContentView.findViewById(R.id.time_count_layout);
            linearLayoutCount.setVisibility(View.VISIBLE);
            LinearLayout linearLayoutOnService = dialogContentView.findViewById(R.id.button_on_service);
            linearLayoutOnService.setVisibility(View.GONE);
            // sleepTimerTask writes into this view, so the countdown text updates each second
            // while the dialog is open.
            sleepTimerText = dialogContentView.findViewById(R.id.text_view_timer_dialog);
            mBuilder = new AlertDialog.Builder(this)
                    .setView(dialogContentView)
                    .setPositiveButton(R.string.stop, (dialog, id) -> cancelSleepTimer(dialog, id))
                    .setNegativeButton(android.R.string.no, (dialog, id) -> dismissDialog2(dialog, id));
        } else {
            View dialogContentView = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);
            final SeekBar slidSetTimer = dialogContentView.findViewById(R.id.seekbar_set_time_sleep);
            final TextView tvTitle = dialogContentView.findViewById(R.id.title);
            slidSetTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The slider label follows the current value in minutes as the user drags.
                    tvTitle.setText("Set time pause: " + i + " min");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            mBuilder = new AlertDialog.Builder(this)
                    .setView(dialogContentView)
                    .setPositiveButton(R.string.ok, (dialog, id) -> applySleepTimer(slidSetTimer, dialog, id))
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> dismissDialog(dialog, id));
        }
        mBuilder.show();
    }
}
