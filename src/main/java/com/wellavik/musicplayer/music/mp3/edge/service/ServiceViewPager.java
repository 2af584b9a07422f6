/*
 * The edge panel view. It inflates a layout with a header (title, art, play, previous/next,
 * favourite, sleep timer) and a ViewPager of four prebuilt pages with matching tab labels.
 * Playback buttons go through ButtonActionBinder, while favourite, timer and art taps go to
 * onClick. updateUi pulls song and play state from the Common application. updateSongInfo,
 * applyTheme and applyOpacity let callers push new state in. panel, dimView, wallpaperView and
 * pager are static, so each new instance overwrites them.
 */
package com.wellavik.musicplayer.music.mp3.edge.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.DialogSoglacho.SetTimePauseDialog;
import com.wellavik.musicplayer.music.mp3.edge.model.ButtonActionBinder;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.service.tabs.ArtistTab;
import com.wellavik.musicplayer.music.mp3.edge.service.tabs.PlayListTab;
import com.wellavik.musicplayer.music.mp3.edge.service.tabs.SongTab;
import com.wellavik.musicplayer.music.mp3.edge.setting.PositionView;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaUris;
import com.wellavik.musicplayer.music.oppomp3.SSmusicActivity;

/**
 * The edge panel: now-playing header with playback controls, favourite and sleep timer, and a
 * pager with the Songs, Artists, Playlists and handle-settings pages.
 */
public class ServiceViewPager extends RelativeLayout implements View.OnClickListener {
    public static View panel;
    public static View dimView;
    public static ImageView wallpaperView;
    /**
     * Static fields are shared across instances and reachable without one, and they point at the
     * views of the latest init().
     */
    public static ViewPager pager;

    private TextView titleText;
    private ImageView artImage, playImage, favoriteImage;
    private SetTimePauseDialog timeDialog;
    private SongTab songTab;
    private ArtistTab artistTab;
    private View[] pages;
    private TextView[] tabs;

    public ServiceViewPager(Context context) {
        super(context);
        init();
    }

    public ServiceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflating must come first; every findViewById below depends on it.
        inflate(getContext(), R.layout.service_view_pager, this);
        panel = findViewById(R.id.sv_panel);
        dimView = findViewById(R.id.sv_dim);
        wallpaperView = findViewById(R.id.sv_wallpaper);
        pager = findViewById(R.id.sv_pager);
        titleText = findViewById(R.id.sv_title);
        titleText.setSelected(true);
        artImage = findViewById(R.id.sv_art);
        playImage = findViewById(R.id.sv_play);
        favoriteImage = findViewById(R.id.sv_favorite);
        timeDialog = findViewById(R.id.sv_time_dialog);
        // The sleep-timer dialog starts hidden and appears only through the timer button.
        timeDialog.hide();
        ButtonActionBinder.bind(findViewById(R.id.sv_next), getContext().getApplicationContext(), "next");
        ButtonActionBinder.bind(findViewById(R.id.sv_previous), getContext().getApplicationContext(), "previous");
        ButtonActionBinder.bind(playImage, getContext().getApplicationContext(), "playpause");
        favoriteImage.setOnClickListener(this);
        findViewById(R.id.sv_timer).setOnClickListener(this);
        artImage.setOnClickListener(this);

        songTab = new SongTab(getContext());
        artistTab = new ArtistTab(getContext());
        pages = new View[]{songTab, artistTab, new PlayListTab(getContext()), new PositionView(getContext())};
        tabs = new TextView[]{findViewById(R.id.sv_tab_songs), findViewById(R.id.sv_tab_artists),
                findViewById(R.id.sv_tab_playlists), findViewById(R.id.sv_tab_setting)};
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            tabs[i].setOnClickListener(v -> pager.setCurrentItem(page));
        }
        // A limit equal to the page count keeps all four pages attached, so the prebuilt tab views
        // keep their state.
        pager.setOffscreenPageLimit(pages.length);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The adapter adds the same prebuilt view each time instead of creating one, and
                // destroyItem only detaches it.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The selected tab is drawn fully opaque and the others at half opacity.
                for (int i = 0; i < tabs.length; i++) tabs[i].setAlpha(i == position ? 1f : 0.5f);
            }
        });
        // The preference is unset, read as "", anywhere other than "right", which gives the
        // left-side layout.
        setRightSide(ThemePrefs.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right"));
        applyTheme(null);
        updateUi();
    }

    /** The panel sits at the right and MainService slides it to the handle's side; the header mirrors. */
    public void setRightSide(boolean right) {
        // Right side uses left-to-right order and left side uses right-to-left, mirroring the
        // header toward the screen edge.
        findViewById(R.id.sv_header).setLayoutDirection(right ? LAYOUT_DIRECTION_LTR : LAYOUT_DIRECTION_RTL);
    }

    /** Shows the current song, its art, favourite and play state. */
    public void updateUi() {
        Common app = (Common) getContext().getApplicationContext();
        // Any failure reaching the service or database is logged and skipped, so refreshNowPlaying
        // still runs.
        try {
            setPlaying(app.isInitialized() && app.getMusicService().isPlaying(), null);
            Song song = app.isInitialized() ? app.getMusicService().getCurrentSong() : null;
            // Without a current song, the previous title, art and favourite icon stay as they are.
            if (song != null) {
                titleText.setText(song.title + " - " + song.artist);
                setAlbumArt(MediaUris.getAlbumArtUri(song.albumId).toString());
                updateFavorite(app.getMusicDatabase().isFavorite(song.songId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshNowPlaying();
    }

    public void openActivity() {
        Intent intent = new Intent(getContext(), SSmusicActivity.class);
        // The context here is not necessarily an Activity, and starting an activity from such a
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    public void updateFavorite(boolean isFavorite) {
        favoriteImage.setImageResource(isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
    }

    public void updateListData() {
        songTab.loadSongs();
        artistTab.loadArtists();
    }

    public void onPanelShown() {
        // The dim and wallpaper layers fade in over 400 ms while the content refreshes at once.
        dimView.animate().alpha(1f).setDuration(400);
        wallpaperView.animate().alpha(1f).setDuration(400);
        updateUi();
    }

    public void resetPanel() {
        panel.setVisibility(INVISIBLE);
        timeDialog.hide();
    }

    /**
     * This lets a caller push state directly instead of having updateUi read it from the service.
     */
    public void updateSongInfo(boolean isPlaying, String songInfo, boolean isFavorite) {
        setPlaying(isPlaying, null);
        titleText.setText(songInfo);
        updateFavorite(isFavorite);
    }

    public void setAlbumArt(String uri) {
        // The default cover shows while the image loads, and stays if uri is null.
        artImage.setImageResource(R.drawable.default_cover);
        if (uri != null) ImageLoader.getInstance().displayImage(uri, artImage);
    }

    public void setPlaying(boolean isPlaying, Object unused) {
        playImage.setImageResource(isPlaying ? R.drawable.music_pause : R.drawable.music_play);
    }

    /** Redraws the song rows so the playing one is marked. */
    public void refreshNowPlaying() {
        RecyclerView.Adapter adapter = ((RecyclerView) songTab.findViewById(R.id.recyclerView)).getAdapter();
        // Every row is rebound because the playing marker may have moved between any two rows;
        // nothing happens before an adapter is set.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** theme is a THEME_COLOR_MODE value (1 colour, 2 day, 3 night); null reads the stored one. */
    public void applyTheme(String theme) {
        // A non-numeric theme throws NumberFormatException.
        int mode = theme != null ? Integer.parseInt(theme) : ThemePrefs.getInt(getContext(), "THEME_COLOR_MODE");
        if (mode == 2) {
            panel.setBackgroundColor(getResources().getColor(R.color.day_mode_bg_main));
        } else if (mode == 1) {
            panel.setBackgroundColor(ThemePrefs.getInt(getContext(), "SET_THEME_COLOR"));
        } else {
            panel.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }

    /** opacity is in percent. */
    public void applyOpacity(int opacity) {
        // Integer maths maps percent to 0–255: 50 gives 127 and 100 gives 255.
        panel.getBackground().setAlpha(opacity * 255 / 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sv_favorite:
                try {
                    Common app = (Common) getContext().getApplicationContext();
                    // The icon is set from the database after toggling, so it shows the stored
                    // state; a missing service or song is logged and ignored.
                    app.getMusicDatabase().toggleFavorite(app.getMusicService().getCurrentSong());
                    updateFavorite(app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().songId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.sv_timer:
                timeDialog.show();
                break;
            case R.id.sv_art:
                openActivity();
                break;
        }
    }
}
