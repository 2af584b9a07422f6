/*
 * Hosts a single list screen whose content and toolbar depend on the CALL_FROM_CLASS,
 * TITLE_FRAGMENT and ADAPTER_VALUE extras of the starting intent. onCreate applies the stored
 * theme before inflating, then finds every view and hides buttons according to the caller. It
 * places either an artist fragment or a SongFragment in frame_layout and looks up the bottom
 * fragment by tag; every later method depends on these fields, so nothing else may run before
 * onCreate. Broadcasts received between onStart and onStop switch the toolbar between the normal
 * header and the edit header and update the selection count. Toolbar and menu clicks all go
 * through onClick, and new screens are opened through the ad helper.
 */
package com.wellavik.musicplayer.music.oppomp3;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;
import com.wellavik.musicplayer.music.mp3.album.AlbumFragment;
import com.wellavik.musicplayer.music.mp3.artist.ArtistFragment;
import com.wellavik.musicplayer.music.mp3.artist.ArtistListAdapter;
import com.wellavik.musicplayer.music.mp3.edge.ads.InterstitialAdHelper;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.equalizer.EqualizerActivity;
import com.wellavik.musicplayer.music.mp3.genre.GenreAdapter;
import com.wellavik.musicplayer.music.mp3.genre.GenreFragment;
import com.wellavik.musicplayer.music.mp3.playList.AddSongToPlayList;
import com.wellavik.musicplayer.music.mp3.playList.PlaylistFragment;
import com.wellavik.musicplayer.music.mp3.search.SearchActivity;
import com.wellavik.musicplayer.music.mp3.songs.SongFragment;
import com.wellavik.musicplayer.music.mp3.util.Preferences;
import com.wellavik.musicplayer.music.oppomp3.bottom.MainBottomFragment;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteEntry;
import com.wellavik.musicplayer.music.oppomp3.grid.FavoriteFragment;

import java.util.Objects;

@SuppressLint("Registered")
public class ActivityCommon extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = ActivityCommon.class.getSimpleName();
    /**
     * Applied to the decor view in onCreate: immersive, stable layout, and light navigation bar.
     */
    final int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    private boolean active = true;
    private boolean visible = true;
    /**
     * Read from CALL_FROM_CLASS in onCreate and compared case-insensitively against known tags; it
     * selects the page type, the visible buttons, the fragment, the favorite behaviour and the
     * edit-mode label.
     */
    String callFromClass;
    /**
     * The fragment committed into frame_layout in onCreate; the menu_edit click picks which
     * startEditMode to call by its concrete type.
     */
    Fragment currentFragment;
    /**
     * Search, equalizer, add-to-playlist and launchIntent navigation all start through this
     * helper; it receives this activity as its context in onResume.
     */
    private InterstitialAdHelper adHelper = new InterstitialAdHelper();
    LinearLayout editMenuItem, eqMenuItem, settingMenuItem, feedbackMenuItem;
    Dialog menuDialog;
    /**
     * Set in onCreate to FAVOURITES, GENRES, ARTIST or PLAYLIST; it stays null when the caller
     * matches none of the four tags.
     */
    String pageType;
    private TextView titleView, subTitleView, actionText, editTitleView;
    private MainBottomFragment bottomFragment;
    private Handler handler;
    private ImageView backButton;
    private ImageView favoriteButton, settingOptionButton;
    private ImageView searchButton;
    private Common app;
    private RadioButton radioTitle;
    /**
     * Mirrors the last argument passed to setEditMode; onBackPressed uses it to decide between
     * leaving edit mode and finishing.
     */
    private boolean editMode;
    /**
     * Last SUM_ITEM value received; the check-all header shows this number when it turns selection
     * on.
     */
    private int selectedCount;
    private RelativeLayout toolBar, titleContainerEdit;
    private View themeBackground, roundBackground;
    /**
     * Registered only while started. Branch order matters: stop and edit-click actions are handled
     * first, and the title-count action is handled only when the intent lacks the play-pause
     * extra.
     */
    BroadcastReceiver titleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Leaves edit mode locally without rebroadcasting, unlike onBackPressed, so the
            // sender's own broadcast does not loop back.
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                // Each extra is optional and applied independently in this order: header count,
                // then mode, then stored total; an intent may carry any subset.
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE"))
                    updateEditCount(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));

                if (intent.hasExtra("NEED_UPDATE_TITLE"))
                    setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE", false));

                if (intent.hasExtra("SUM_ITEM"))
                    selectedCount = intent.getIntExtra("SUM_ITEM", 0);

            } else if (!intent.hasExtra("com.soglacho.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                //Xac nhan action xu ly co phai la cap nhat header khong?
                if (intent.getAction().equalsIgnoreCase("ACTION_UPDATE_TITLE_COUNT_ITEM")) {
                    // The now-playing action registered in onStart also reaches this branch when
                    // it has no play-pause extra, but it matches nothing here and changes nothing.
                    setTrackCountTitle(intent.getStringExtra("ACTION_UPDATE_TITLE_COUNT_ITEM"));
                }
            }
        }
    };

    /**
     * Appends the localized label to the count string given by the sender, for example "12"
     * becomes "12 " plus track_count.
     */
    private void setTrackCountTitle(String count) {
        subTitleView.setText(count + " " + getResources().getString(R.string.track_count));
    }

    /**
     * Looks the favorite up by the page title string, so the icon reflects whatever the database
     * holds for that title.
     */
    private void updateFavoriteIcon(String favoriteEntry) {
        if (app.getMusicDatabase().isFavorite(favoriteEntry)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_on);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_off);
        }
    }

    /**
     * Zero shows the select_tracks prompt and disables the bottom bar's clicks; any other value,
     * such as 3, shows "3" and enables them again.
     */
    private void updateEditCount(int i) {
        if (i == 0) {
            editTitleView.setText(R.string.select_tracks);
            bottomFragment.setDisableClick(true);
        } else {
            bottomFragment.setDisableClick(false);
            editTitleView.setText(String.valueOf(i));
        }
    }

    private void setTitleFromIntent(Intent intent) {
        titleView.setText(intent.getStringExtra("TITLE_FRAGMENT"));
    }

    /**
     * The edit header acts as a select-all toggle: each click flips the radio, updates the count,
     * and broadcasts ACTION_CHECK_ALL carrying the new checked state.
     */
    private void setupCheckAllListener() {
        titleContainerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean status;
                if (radioTitle.isChecked()) {
                    radioTitle.setChecked(false);
                    updateEditCount(0);
                    status = false;
                } else {
                    radioTitle.setChecked(true);
                    // Uses the stored SUM_ITEM total rather than counting; if no SUM_ITEM has
                    // arrived yet it is 0, so the prompt shows and the bottom bar stays disabled.
                    updateEditCount(selectedCount);
                    status = true;
                }
                Intent i = new Intent();
                i.setAction("ACTION_CHECK_ALL");
                i.putExtra("ACTION_CHECK_ALL", status);
                sendBroadcast(i);
            }
        });
    }

    /**
     * Mode 1 uses the stored custom color, mode 2 uses the day background, and mode 3 uses black;
     * any other mode changes nothing. The search icon is tinted white in modes 1 and 3 and black
     * in mode 2.
     */
    private void applyThemeColors() {
        int currentThemeMode = ThemePrefs.getInt(this, "THEME_COLOR_MODE");
        switch (currentThemeMode) {
            case 1:
                int color = ThemePrefs.getInt(this, "SET_THEME_COLOR");
                // A stored color equal to -1993 returns before anything is recolored, leaving the
                // layout's background in place.
                if (color == -1993) {
                    return;
                }
                themeBackground.setBackgroundColor(color);
                int color2 = getResources().getColor(R.color.white);
                searchButton.setColorFilter(color2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Android M and above, each mode returns right after setLightStatusBar
                    // (true for modes 1 and 3, false for mode 2), so the gray status bar below is
                    // skipped.
                    SSmusicActivity.setLightStatusBar(this, true);
                    return;
                }
                break;
            case 2: //Che do ban ngay
                themeBackground.setBackgroundColor(getResources().getColor(R.color.day_mode_bg_main));
                color2 = getResources().getColor(R.color.black);
                searchButton.setColorFilter(color2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SSmusicActivity.setLightStatusBar(this, false);
                    return;
                }
                break;
            case 3://Che do ban dem
                themeBackground.setBackgroundColor(getResources().getColor(R.color.black));
                color2 = getResources().getColor(R.color.white);
                searchButton.setColorFilter(color2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SSmusicActivity.setLightStatusBar(this, true);
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only below Android M for modes 1 to 3, because every one of those branches
        // returns early on M and above.
        getWindow().setStatusBarColor(getResources().getColor(R.color.gray));
    }

    /**
     * Builds a fresh Dialog on every call and keeps it in menuDialog so the menu click cases can
     * dismiss it. Any exception while building is printed and swallowed, so a failed menu does not
     * close the screen.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            Window dialogWindow = menuDialog.getWindow();
            Objects.requireNonNull(dialogWindow).setBackgroundDrawableResource(android.R.color.transparent);
            editMenuItem = menuDialog.findViewById(R.id.menu_edit);
            // Each menu item uses this activity as its listener, so menu clicks arrive in onClick
            // under the menu ids.
            editMenuItem.setOnClickListener(this);
            // Artist pages get no edit entry, and the edit handler has no refresh case for
            // the artist page anyway.
            if (callFromClass.equalsIgnoreCase(ArtistListAdapter.callFromClass)) {
                editMenuItem.setVisibility(View.GONE);
            }
            eqMenuItem = menuDialog.findViewById(R.id.menu_eq);
            eqMenuItem.setOnClickListener(this);
            settingMenuItem = menuDialog.findViewById(R.id.menu_setting);
            settingMenuItem.setOnClickListener(this);
            feedbackMenuItem = menuDialog.findViewById(R.id.menu_feedback);
            feedbackMenuItem.setVisibility(View.GONE);

            WindowManager.LayoutParams layoutParams = menuDialog.getWindow().getAttributes();
            // The menu_at_start resource decides the corner: top-start when true, top-end
            // otherwise.
            if (getResources().getBoolean(R.bool.menu_at_start))
                layoutParams.gravity = Gravity.START | Gravity.TOP;
            else layoutParams.gravity = Gravity.END | Gravity.TOP;

            menuDialog.getWindow().setAttributes(layoutParams);
            menuDialog.show();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }


    }

    /**
     * Swaps the edit header and the toolbar using INVISIBLE, which keeps both in the layout.
     * Entering edit mode always clears the check-all radio. The bottom fragment gets the mode
     * together with a label: playlist_child for favorites and playlist callers, track for everyone
     * else.
     */
    public void setEditMode(boolean b) {
        editMode = b;

        if (b) {
            radioTitle.setChecked(false);
            titleContainerEdit.setVisibility(View.VISIBLE);
            toolBar.setVisibility(View.INVISIBLE);
        } else {
            titleContainerEdit.setVisibility(View.INVISIBLE);
            toolBar.setVisibility(View.VISIBLE);
        }

        String type = getResources().getString(R.string.track);

        // Edit cho Favourites Fragment nen boi dung Fragment nay
        if (callFromClass.equalsIgnoreCase(FavoriteFragment.TAG)
                || callFromClass.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
            type = getString(R.string.playlist_child);
        }
        bottomFragment.updateEditMode(b, type);
    }

    /**
     * Gives other components a way to start an intent through the same ad helper.
     */
    public void launchIntent(Intent intent) {
        adHelper.showIntent(intent);
    }

    @Override
    public void onBackPressed() {

        // The broadcast tells the list to leave edit mode as well. Because this activity's
        // receiver also listens for ACTION_STOP_EDITMODE, setEditMode(false) runs a second time
        // with the same result.
        if (editMode) {
            setEditMode(false);
            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            this.sendBroadcast(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                this.finish();
                break;
            case R.id.search:
                adHelper.showActivity(SearchActivity.class);
                break;
            case R.id.favorite:
                // Only genre and artist pages toggle a favorite; for any other caller this case
                // does nothing. The entry is built from the starting intent's extras, and the icon
                // is then refreshed by title.
                if (callFromClass.equalsIgnoreCase(GenreAdapter.FROM_GENRES) || callFromClass.equalsIgnoreCase(ArtistListAdapter.callFromClass)) {
                    String getTitle, getCallFromClass;
                    Intent intentA = getIntent();
                    getTitle = intentA.getStringExtra("TITLE_FRAGMENT");
                    getCallFromClass = intentA.getStringExtra("CALL_FROM_CLASS");
                    String getAdapterValue = intentA.getStringExtra("ADAPTER_VALUE");
                    String getFavouriteArt = intentA.getStringExtra("FAV_IMG_URI");
                    String getFavouriteTrackNum = intentA.getStringExtra("FAV_NUM_TRACK");

                    String favouriteType = null;
                    // One of the two branches always matches because of the guard above, so
                    // favouriteType is never left null here.
                    if (callFromClass.equalsIgnoreCase(GenreAdapter.FROM_GENRES)) {
                        favouriteType = getResources().getString(R.string.genres);
                    } else if (callFromClass.equalsIgnoreCase(ArtistListAdapter.callFromClass))
                        favouriteType = getResources().getString(R.string.artist);

                    FavoriteEntry favoriteEntry = new FavoriteEntry(getTitle, getCallFromClass, getAdapterValue,
                            getFavouriteArt, getFavouriteTrackNum, null, favouriteType);

                    app.getMusicDatabase().toggleFavorite(favoriteEntry);
                    updateFavoriteIcon(getTitle);
                    break;
                }
                break;
            case R.id.setting_option:
                showMenuDialog();
                break;
            case R.id.action_add:
                long idPlaylist;
                // Favorites always use -2; every other caller parses ADAPTER_VALUE, and a
                // non-numeric or missing value throws here.
                if (callFromClass.equalsIgnoreCase(FavoriteFragment.TAG)) { // -Favourites Fragment
                    idPlaylist = -2L;
                } else {
                    idPlaylist = Long.parseLong(getIntent().getStringExtra("ADAPTER_VALUE"));
                }
                Intent i = new Intent(getApplicationContext(), AddSongToPlayList.class);
                i.putExtra("ID_PLAYLIST", idPlaylist);
                adHelper.showIntent(i);
                break;
            case R.id.menu_edit:
                // Dismisses the menu first, then starts edit mode on the current list by its
                // concrete type; other fragment types are left as they are.
                menuDialog.dismiss();
                if (currentFragment instanceof SongFragment) {
                    ((SongFragment) currentFragment).startEditMode();
                } else if (currentFragment instanceof AlbumFragment) {
                    ((AlbumFragment) currentFragment).startEditMode();
                } else if (currentFragment instanceof ArtistFragment) {
                    ((ArtistFragment) currentFragment).startEditMode();
                } else if (currentFragment instanceof GenreFragment) {
                    ((GenreFragment) currentFragment).startEditMode();
                }
                break;
            case R.id.menu_eq:
                // The dialog is dismissed before the equalizer opens, so it is not left showing
                // behind the new screen.
                menuDialog.dismiss();
                adHelper.showActivity(EqualizerActivity.class);
                break;
            case R.id.menu_setting:
                // Stores 7 as the last page, then starts SSmusicActivity. CLEAR_TOP removes any
                // activities above an existing instance, and NO_HISTORY keeps it off the back
                // stack once it is left.
                Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, 7);
                Intent settingIntent = new Intent(getApplicationContext(), SSmusicActivity.class);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                settingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(settingIntent);
                menuDialog.dismiss();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for the inflated views to
        // use it. Modes 1 and 3 share AppTheme2, mode 2 uses AppThemeDay, and any other value
        // keeps the manifest theme.
        int currentThemeMode = ThemePrefs.getInt(this, "THEME_COLOR_MODE");

        switch (currentThemeMode) {
            case 1:
            case 3:
                setTheme(R.style.AppTheme2);    //ban dem
                break;
            case 2:
                setTheme(R.style.AppThemeDay);  //ban ngay
                break;
        }
        super.onCreate(savedInstanceState);
        // Lets the window extend past the system bars, which is why the bottom bar needs the
        // navigation-bar margin further down.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.common_activity);

        themeBackground = findViewById(R.id.view_bg_theme_main);
        roundBackground = findViewById(R.id.bg_round_main);

        // Requires the application object to be a Common; the database behind the favorite calls
        // comes from it.
        this.app = (Common) getApplicationContext();
        this.handler = new Handler();
        toolBar = findViewById(R.id.tool_bar);
        titleView = findViewById(R.id.title);
        subTitleView = findViewById(R.id.sub_title);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        setTitleFromIntent(getIntent());


        titleContainerEdit = findViewById(R.id.title_container_edit);
        editTitleView = findViewById(R.id.title_edit);
        radioTitle = findViewById(R.id.radio_title);
        // Must run after titleContainerEdit and radioTitle are found, because the listener uses
        // both.
        setupCheckAllListener();

        favoriteButton = findViewById(R.id.favorite);
        actionText = findViewById(R.id.action_add);
        settingOptionButton = findViewById(R.id.setting_option);
        searchButton = findViewById(R.id.search);

        //Day mode
        //Neu la day mode thi doi mau phu hop
        if (ThemePrefs.getInt(this, "THEME_COLOR_MODE") == 2) {
            //ban ngay
            backButton.setColorFilter(getResources().getColor(R.color.black));
            favoriteButton.setColorFilter(getResources().getColor(R.color.black));
            settingOptionButton.setColorFilter(getResources().getColor(R.color.black));
            searchButton.setColorFilter(getResources().getColor(R.color.black));
            actionText.setTextColor(getResources().getColor(R.color.black));
            titleView.setTextColor(getResources().getColor(R.color.black));
            subTitleView.setTextColor(getResources().getColor(R.color.black));
            editTitleView.setTextColor(getResources().getColor(R.color.black));
        }

        favoriteButton.setOnClickListener(this);
        actionText.setOnClickListener(this);
        settingOptionButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // Update ban dau
        updateFavoriteIcon(getIntent().getStringExtra("TITLE_FRAGMENT"));

        // The starting intent must carry CALL_FROM_CLASS; the equalsIgnoreCase calls below and in
        // onClick are made on this value.
        callFromClass = getIntent().getStringExtra("CALL_FROM_CLASS");

        // Favorites hide search and favorite; genres and artists hide the add action and the
        // subtitle; playlists hide favorite. A caller matching none of these keeps every button.
        if (callFromClass.equalsIgnoreCase(FavoriteFragment.TAG)) {
            pageType = "FAVOURITES";
            searchButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);

        } else if (callFromClass.equalsIgnoreCase(GenreAdapter.FROM_GENRES)) {
            pageType = "GENRES";
            actionText.setVisibility(View.GONE);
            subTitleView.setVisibility(View.GONE);
        } else if (callFromClass.equalsIgnoreCase(ArtistListAdapter.callFromClass)) {
            pageType = "ARTIST";
            actionText.setVisibility(View.GONE);
            subTitleView.setVisibility(View.GONE);
        } else if (callFromClass.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
            pageType = "PLAYLIST";
            favoriteButton.setVisibility(View.GONE);

            // The add action is hidden for the ADAPTER_VALUE strings "-1", "-3" and "-4" and shown
            // for every other value.
            if (getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-1")
                    || getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-3")
                    || getIntent().getStringExtra("ADAPTER_VALUE").equalsIgnoreCase("-4")) {
                actionText.setVisibility(View.GONE);
            } else
                actionText.setVisibility(View.VISIBLE);
        }

        // Keep the bottom bar clear of the navigation bar
        View bottomBar = findViewById(R.id.bottom_bar);
        // The margin equals the navigation bar height because the window is laid out without
        // limits.
        final int navHeight = DisplayUtils.getNavigationBarHeight(this);
        // The cast requires bottom_bar's parent in common_activity to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                bottomBar.getLayoutParams();
        params.setMargins(0, 0, 0, navHeight);
        bottomBar.setLayoutParams(params);

        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        if (callFromClass.equalsIgnoreCase(ArtistListAdapter.callFromClass)) {
            // Written with the full class name because the imported ArtistFragment comes from
            // another package.
            currentFragment = new com.wellavik.musicplayer.music.oppomp3.album.ArtistFragment(getIntent().getStringExtra("ADAPTER_VALUE"));
        } else {
            // Every non-artist caller, favorites, genres and playlists included, gets a
            // SongFragment built from the caller tag and ADAPTER_VALUE.
            currentFragment = new SongFragment(callFromClass, getIntent().getStringExtra("ADAPTER_VALUE"));
        }

        fm.replace(R.id.frame_layout, currentFragment);
        fm.commit();

        // Looked up by the tag bottom_fragment rather than created here; setEditMode and
        // updateEditCount call it, so they depend on this lookup finding it.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands this activity to the ad helper on each resume, before anything is shown through
        // it.
        adHelper.setContext(this);

        // Re-reads the stored theme mode on every resume, so a mode changed while this screen was
        // hidden is applied on return; setTheme itself runs only in onCreate.
        applyThemeColors();    // ham cau hinh lai mau tuy chinh.
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is active only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are not seen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soglacho.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");    // Click len header Edit Mode
        filter.addAction("ACTION_STOP_EDITMODE");    // Stop Edit Mode
        filter.addAction("ACTION_UPDATE_TITLE_COUNT_ITEM");

        registerReceiver(titleReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registerReceiver call in onStart; each start registers once and each stop
        // unregisters once.
        unregisterReceiver(titleReceiver);
    }

}
