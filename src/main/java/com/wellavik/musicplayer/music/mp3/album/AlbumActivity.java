/*
 * Shows the songs of one album, whose id, name, artist and cover address arrive as intent extras,
 * under a banner with favorite, search, back and menu buttons. onCreate picks the theme before
 * inflating, reads the extras, loads the banner with Picasso and attaches an empty AlbumAdapter.
 * onResume then reloads the album's songs through MediaLibraryUtils and reapplies the theme
 * colors. A broadcast receiver that refreshes the adapter is registered in onStart and
 * unregistered in onStop. Favorite state lives in the application's music database and is toggled
 * with a FavoriteEntry built from the same extras.
 */
package com.wellavik.musicplayer.music.mp3.album;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.edge.ads.InterstitialAdHelper;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.models.Song;
import com.wellavik.musicplayer.music.mp3.util.MediaLibraryUtils;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.mp3.search.SearchActivity;
import com.wellavik.musicplayer.music.oppomp3.adapter.AlbumAdapter;
import com.wellavik.musicplayer.music.oppomp3.bottom.MainBottomFragment;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteEntry;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

public class AlbumActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mainText, subText;
    private ImageView favoriteButton, settingButton, searchButton, backButton;

    private Common app;
    private Handler handler;
    private View viewBgThemeMain, bgRoundMain;
    private RecyclerView recyclerView;
    ArrayList<Song> albumSongs;
    private long albumId;

    private AlbumAdapter albumAdapter;
    LinearLayout eqMenuItem, settingMenuItem;
    Dialog menuDialog;
    MainBottomFragment bottomFragment;
    final int uiFlags = 2320;
    private boolean isActive = true;
    private boolean isFirstLoad = true;
    private InterstitialAdHelper activityLauncher = new InterstitialAdHelper();
    LinearLayout editMenuItem, feedbackMenuItem;

    /**
     * Looks the album up by name, not id, so the icon shows whatever the database reports for that
     * name; it runs once at creation and again after each toggle.
     */
    private void updateFavoriteIcon(String name) {
        if (app.getMusicDatabase().isFavorite(name)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_on);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_off);
        }
    }


    /**
     * Only actions outside the two edit-mode ones reach albumAdapter.refresh(). With the filter
     * built in onStart, that leaves the now-playing UI update, so the rows redraw while this
     * screen is started.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {

            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                }
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                }
                if (intent.hasExtra("SUM_ITEM")) {
                }
            } else {
                if (intent.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {

                }
                // This runs whether or not the play/pause extra is present, so any now-playing
                // broadcast redraws the list.
                albumAdapter.refresh();

            }

        }
    };
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Mode 1 uses a user-chosen color, mode 2 a day palette with an opaque white card, and mode 3
     * black. Any other mode leaves the layout's own backgrounds. It is called from onResume, so a
     * theme changed on another screen shows on return.
     */
    private void applyThemeColors() {
        int mode = ThemePrefs.getInt(this, "THEME_COLOR_MODE");
        switch (mode) {
            case 1:
                int color = ThemePrefs.getInt(this, "SET_THEME_COLOR");
                // A stored value of -1993 leaves both backgrounds as the layout defines them.
                if (color == -1993) {
                    break;
                }
                viewBgThemeMain.setBackgroundColor(color);
                bgRoundMain.setBackgroundColor(color);
                break;
            case 2:
                viewBgThemeMain.setBackgroundColor(getResources().getColor(R.color.day_mode_bg_main));
                bgRoundMain.setBackgroundColor(getResources().getColor(R.color.white));
                // Alpha is reset to fully opaque only in day mode; the other modes keep the view's
                // existing alpha.
                bgRoundMain.setAlpha(1.0f);
                break;
            case 3:
                viewBgThemeMain.setBackgroundColor(getResources().getColor(R.color.black));
                bgRoundMain.setBackgroundColor(getResources().getColor(R.color.black));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate and setContentView so the inflated views pick
        // up the style. Modes 1 and 3 share AppTheme2 and differ only in the colors
        // applyThemeColors sets later.
        int mode = ThemePrefs.getInt(this, "THEME_COLOR_MODE");
        switch (mode) {
            case 1:
                setTheme(R.style.AppTheme2);
                break;
            case 2:
                setTheme(R.style.AppThemeDay);
                break;
            case 3:
                setTheme(R.style.AppTheme2);
                break;

        }
        super.onCreate(savedInstanceState);

        // With no layout limits the content draws under the system bars, which is why the bottom
        // bar's margin is raised below.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        setContentView(R.layout.activity_album);

        viewBgThemeMain = findViewById(R.id.view_bg_theme_main);
        bgRoundMain = findViewById(R.id.bg_round_main);
        View bottom_bar = findViewById(R.id.bottom_bar);
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");

        app = (Common) getApplicationContext();
        handler = new Handler();

        mainText = findViewById(R.id.main_txt);
        subText = findViewById(R.id.sub_txt);

        favoriteButton = findViewById(R.id.favorite);
        settingButton = findViewById(R.id.setting_option);
        searchButton = findViewById(R.id.search);
        backButton = findViewById(R.id.back);
        favoriteButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        findViewById(R.id.main_float_bg);
        // For example, a navigation bar 126 px tall gives the bottom bar a 126 px bottom margin,
        // so it sits just above that bar instead of behind it.
        int h = DisplayUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_bar.getLayoutParams();
        params.setMargins(0, 0, 0, h);
        bottom_bar.setLayoutParams(params);
        // If the intent has no extras, getExtras returns null and the first read throws. The catch
        // prints the trace, which leaves albumId at 0 and the title and subtitle empty.
        try {
            final ImageView bannerImage = findViewById(R.id.album_banner);
            Bundle extras = getIntent().getExtras();
            albumId = extras.getLong("EXTRA_ALBUM_ID");
            mainText.setText(extras.getString("EXTRA_ALBUM_NAME", ""));
            updateFavoriteIcon(extras.getString("EXTRA_ALBUM_NAME", ""));
            subText.setText(extras.getString("EXTRA_ALBUM_ARTIST", ""));
            String url = extras.getString("EXTRA_IMAGE_URI");
            // On a load failure the bundled default cover replaces the banner; nothing extra is
            // needed on success.
            Picasso.with(this).load(url).noFade().into(bannerImage, new Callback(){
                @Override
                public void onSuccess() {

                }
                @Override
                public void onError() {
                    Picasso.with(AlbumActivity.this).load(R.drawable.album_default_cover).noFade().into(bannerImage);

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter starts with no songs; onResume supplies them.
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        albumAdapter = new AlbumAdapter(this);
        recyclerView.setAdapter(albumAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityLauncher.setContext(this);
        // Songs are reloaded on every resume, so library changes made elsewhere appear on return.
        // The album id is passed as text together with the "ALBUMS" category.
        albumSongs = MediaLibraryUtils.getSongs("ALBUMS", String.valueOf(albumId));
        albumAdapter.updateSongs(albumSongs);
        applyThemeColors();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.favorite:
                // The entry is built from the launching intent's extras, and a missing id becomes
                // "0". albumSongs is already filled because onResume runs before any click can
                // arrive.
                Intent intent = getIntent();
                String albumName = intent.getStringExtra("EXTRA_ALBUM_NAME");
                String type = AlbumActivity.class.getSimpleName();
                String id = String.valueOf(intent.getLongExtra("EXTRA_ALBUM_ID", 0L));
                String imageUrl = intent.getStringExtra("EXTRA_IMAGE_URI");
                // Produces the count glued to the suffix, for example "12SONG" for an album of
                // twelve songs.
                String songCount = String.valueOf(albumSongs.size() + "SONG");
                String artistName = intent.getStringExtra("EXTRA_ALBUM_ARTIST");

                String description = getResources().getString(R.string.album);
                FavoriteEntry favoriteEntry = new FavoriteEntry(albumName, type, id,
                        imageUrl, songCount, artistName, description);

                // The toggle comes first so that the following lookup by name reflects the new
                // state.
                app.getMusicDatabase().toggleFavorite(favoriteEntry);
                updateFavoriteIcon(albumName);
                break;
            case R.id.menu_setting:
                // Stores 7 as the last page used, then closes this screen.
                Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 7);
                finish();
                // falls through to dismiss the menu dialog
            case R.id.menu_edit:
                menuDialog.dismiss();
                break;
            case R.id.menu_eq:
                // The menu closes before the equalizer screen opens, so it is not left showing
                // when the user returns.
                menuDialog.dismiss();
                startActivity(new Intent(this, EqualizerActivity.class));
                break;
            case R.id.search:
                // Opens search through InterstitialAdHelper, which received this activity as its
                // context in onResume.
                activityLauncher.showActivity(SearchActivity.class);
                break;
            case R.id.setting_option:
                showMenuDialog();
                break;
        }
    }

    /**
     * A new dialog is built on every open, with a transparent window background and the window
     * anchored to the top-end corner. The edit and feedback items are hidden, leaving the
     * equalizer and settings items, whose clicks go to onClick. A failure while building it is
     * printed, and the menu simply does not appear.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            Objects.requireNonNull(menuDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

            editMenuItem = menuDialog.findViewById(R.id.menu_edit);
            editMenuItem.setOnClickListener(this);
            editMenuItem.setVisibility(View.GONE);
            eqMenuItem = menuDialog.findViewById(R.id.menu_eq);
            eqMenuItem.setOnClickListener(this);

            settingMenuItem = menuDialog.findViewById(R.id.menu_setting);
            settingMenuItem.setOnClickListener(this);
            feedbackMenuItem = menuDialog.findViewById(R.id.menu_feedback);
            feedbackMenuItem.setVisibility(View.GONE);
            WindowManager.LayoutParams lp = menuDialog.getWindow().getAttributes();
            lp.gravity = Gravity.TOP | Gravity.END;
            menuDialog.getWindow().setAttributes(lp);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The filter holds the now-playing update and the two edit-mode actions, which are the
        // actions the receiver checks.
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        intentFilter2.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter2.addAction("ACTION_STOP_EDITMODE");
        // Registration here pairs with unregistration in onStop, so broadcasts only refresh the
        // list while the screen is started. Unregistering a receiver that was never registered
        // throws IllegalArgumentException, so the two calls must stay paired.
        registerReceiver(actionReceiver, intentFilter2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(actionReceiver);
    }
}
