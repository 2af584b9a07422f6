/*
 * Provides a screen for picking the app's theme: a color mode with a color and alpha slider, a day
 * mode, or a night mode. A preview area is restyled live as the user changes choices. onCreate
 * looks up the views, then sets up the apply button and the slider. The slider setup schedules
 * restoreMode, which checks the saved mode's box and restyles the preview. Slider changes are kept
 * in three fields. Apply writes those fields and the checked mode to ThemePrefs, then closes the
 * screen and broadcasts a restart action after one second.
 */
package com.wellavik.musicplayer.music.mp3.edge.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.ads.InterstitialAdHelper;
import com.wellavik.musicplayer.music.mp3.edge.model.ColorSeekBar;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;

public class EdgeCustomSetting extends AppCompatActivity implements View.OnClickListener {
    /**
     * Applied to the decor view in onCreate: immersive system bars, a stable layout and light
     * navigation bar icons.
     */
    final int uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    private final int initialOffset = 13;
    private final int maxOffset = 150;
    private CheckBox colorModeBox;
    private CheckBox dayModeBox;
    private CheckBox nightModeBox;
    private TextView songText;
    private TextView artistText;
    private Toolbar toolbar;
    private TextView themeText;
    private TextView applyButton;
    private ImageView fullScrollButton;
    ImageView menuButton;
    private View themeContainer;
    private ScrollView layoutContainer;
    private ColorSeekBar colorSlider;
    private TextView titleOne;
    private TextView titleTwo;
    /**
     * selectedColorPos, selectedAlphaPos and selectedColor hold the last values reported by the
     * slider listener. They stay 0 until applyColor runs.
     */
    private int selectedColorPos;

    private int selectedAlphaPos;
    private int selectedColor;
    private InterstitialAdHelper themeHelper = new InterstitialAdHelper();

    ImageView searchButton;


    /**
     * Slider callback: it tints the preview background with the chosen color and records the
     * positions and color that Apply will save.
     */
    private void applyColor(int colorPos, int alphaPos, int color) {
        try {
            themeContainer.setBackgroundColor(color);
            this.selectedColor = color;
            selectedColorPos = colorPos;
            selectedAlphaPos = alphaPos;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void onBackClicked(View view) {
        EdgeCustomSetting.this.onBackPressed();
    }

    /**
     * Restyles the preview for a mode. Mode 1 uses white text and icons over the saved theme
     * color, mode 2 uses black over the day background, and mode 3 uses white over black. Any
     * other value changes nothing.
     */
    private void applyMode(int layoutMode) {
        switch (layoutMode) {
            case 1:
                titleOne.setTextColor(getResources().getColor(R.color.white));
                titleTwo.setTextColor(getResources().getColor(R.color.white));
                songText.setTextColor(getResources().getColor(R.color.white));
                themeText.setTextColor(getResources().getColor(R.color.white));
                artistText.setTextColor(getResources().getColor(R.color.white));
                searchButton.setColorFilter(getResources().getColor(R.color.white));
                menuButton.setColorFilter(getResources().getColor(R.color.white));
                // Color mode shows the saved color rather than the current slider color, so
                // switching back to mode 1 drops unapplied slider changes from the preview.
                themeContainer.setBackgroundColor(ThemePrefs.getInt(this, "SET_THEME_COLOR"));

                break;

            case 2:
                titleOne.setTextColor(getResources().getColor(R.color.black));
                titleTwo.setTextColor(getResources().getColor(R.color.black));
                songText.setTextColor(getResources().getColor(R.color.black));
                themeText.setTextColor(getResources().getColor(R.color.black));
                artistText.setTextColor(getResources().getColor(R.color.black));
                searchButton.setColorFilter(getResources().getColor(R.color.black));
                menuButton.setColorFilter(getResources().getColor(R.color.black));


                themeContainer.setBackgroundColor(getResources().getColor(R.color.day_mode_bg_main));


                break;

            case 3:
                titleOne.setTextColor(getResources().getColor(R.color.white));
                titleTwo.setTextColor(getResources().getColor(R.color.white));
                songText.setTextColor(getResources().getColor(R.color.white));
                themeText.setTextColor(getResources().getColor(R.color.white));
                artistText.setTextColor(getResources().getColor(R.color.white));
                searchButton.setColorFilter(getResources().getColor(R.color.white));
                menuButton.setColorFilter(getResources().getColor(R.color.white));

                themeContainer.setBackgroundColor(getResources().getColor(R.color.black));
                break;

        }
    }

    /**
     * If either the saved color or its position is missing, the slider starts at positions 33 and
     * 172. Otherwise it restores the saved color and alpha positions.
     */
    private void initColorSlider() {
        colorSlider = findViewById(R.id.colorSlider);

        // -1993 marks a value that was never saved
        if (ThemePrefs.getInt(this, "SET_THEME_COLOR") == -1993 ||
                ThemePrefs.getInt(this, "SET_THEME_COLOR_POS") == -1993) {
            colorSlider.setColorBarPosition(33);
            colorSlider.setAlphaBarPosition(172);
        } else {
            colorSlider.setColorBarPosition(ThemePrefs.getInt(this, "SET_THEME_COLOR_POS"));
            colorSlider.setAlphaBarPosition(ThemePrefs.getInt(this, "SET_THEME_COLOR_A_POS"));
        }

        colorSlider.setOnColorChangeListener((colorPos, alphaPos, color) -> applyColor(colorPos, alphaPos, color));

        // restoreMode runs 200 ms later on the main thread, after onCreate has returned, and may
        // override the background the slider set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreMode();
            }
        }, 200);
    }

    /**
     * The color values are saved no matter which mode is checked. The mode is written only if one
     * of the three boxes is checked, so with none checked the old mode stays.
     */
    private void initApplyButton() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ThemePrefs.putInt(getApplicationContext(), "SET_THEME_COLOR", selectedColor);
                ThemePrefs.putInt(getApplicationContext(), "SET_THEME_COLOR_POS", selectedColorPos);
                ThemePrefs.putInt(getApplicationContext(), "SET_THEME_COLOR_A_POS", selectedAlphaPos);

                if (colorModeBox.isChecked()) {
                    ThemePrefs.putInt(getApplicationContext(), "THEME_COLOR_MODE", 1);
                } else if (dayModeBox.isChecked()) {
                    ThemePrefs.putInt(getApplicationContext(), "THEME_COLOR_MODE", 2);
                } else if (nightModeBox.isChecked()) {
                    ThemePrefs.putInt(getApplicationContext(), "THEME_COLOR_MODE", 3);
                }

                // After 1000 ms the activity finishes, and any receiver registered for
                // ACTION_RESTART_APP is notified.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        Intent intent = new Intent();
                        intent.setAction("ACTION_RESTART_APP");
                        sendBroadcast(intent);
                    }
                }, 1000);
            }
        });
    }

    /**
     * A missing mode is treated as mode 1, with the color box checked and the slider shown. An
     * unknown stored value leaves the boxes untouched, and applyMode then does nothing.
     */
    private void restoreMode() {
        try {
            int storedMode = ThemePrefs.getInt(this, "THEME_COLOR_MODE");

            if (storedMode == -1993) {
                storedMode = 1;
                colorSlider.setVisibility(View.VISIBLE);
                colorModeBox.setChecked(true);
                dayModeBox.setChecked(false);
                nightModeBox.setChecked(false);
            } else {
                switch (storedMode) {
                    case 1:
                        colorSlider.setVisibility(View.VISIBLE);
                        colorModeBox.setChecked(true);
                        dayModeBox.setChecked(false);
                        nightModeBox.setChecked(false);

                        break;

                    case 2:
                        colorSlider.setVisibility(View.GONE);
                        colorModeBox.setChecked(false);
                        dayModeBox.setChecked(true);
                        nightModeBox.setChecked(false);

                        break;

                    case 3:
                        colorSlider.setVisibility(View.GONE);
                        colorModeBox.setChecked(false);
                        dayModeBox.setChecked(false);
                        nightModeBox.setChecked(true);

                        break;
                }
            }

            applyMode(storedMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The checkboxes act as a single choice: tapping one checks it, unchecks the other two, shows
     * the slider only for color mode and restyles the preview. The full-scroll button scrolls the
     * container to its bottom.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mode_color:
                colorModeBox.setChecked(true);
                colorSlider.setVisibility(View.VISIBLE);
                dayModeBox.setChecked(false);
                nightModeBox.setChecked(false);

                applyMode(1);

                break;
            case R.id.mode_day:
                colorModeBox.setChecked(false);
                colorSlider.setVisibility(View.GONE);
                dayModeBox.setChecked(true);
                nightModeBox.setChecked(false);

                applyMode(2);
                break;
            case R.id.mode_night:
                colorModeBox.setChecked(false);
                colorSlider.setVisibility(View.GONE);
                dayModeBox.setChecked(false);
                nightModeBox.setChecked(true);

                applyMode(3);
                break;

            case R.id.full_scroll:
                layoutContainer.fullScroll(View.FOCUS_DOWN);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and system UI visibility are set before super.onCreate and
        // setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_setting_edg);

        themeHelper.preload(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.ac_theme);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

        colorModeBox = findViewById(R.id.mode_color);
        dayModeBox = findViewById(R.id.mode_day);
        nightModeBox = findViewById(R.id.mode_night);

        colorModeBox.setOnClickListener(this);
        dayModeBox.setOnClickListener(this);
        nightModeBox.setOnClickListener(this);

        titleOne = findViewById(R.id.title1);
        titleTwo = findViewById(R.id.title2);
        songText = findViewById(R.id.song);
        themeText = findViewById(R.id.theme);
        artistText = findViewById(R.id.artist);
        searchButton = findViewById(R.id.search_btn);
        menuButton = findViewById(R.id.menu_main);
        // The preview container and the checkboxes must be found before initColorSlider, because
        // its listener and the delayed restoreMode use them.
        themeContainer = findViewById(R.id.theme_container);

        applyButton = findViewById(R.id.apply_button);

        initApplyButton();

        initColorSlider();

        fullScrollButton = findViewById(R.id.full_scroll);
        fullScrollButton.setOnClickListener(this);

        layoutContainer = findViewById(R.id.layout_container);

        // The bottom margin keeps the scroll container clear of the navigation bar, since the
        // window is laid out without limits.
        int offset = DisplayUtils.getNavigationBarHeight(this);

        RelativeLayout.LayoutParams layoutContainerParams = (RelativeLayout.LayoutParams)
                layoutContainer.getLayoutParams();
        layoutContainerParams.setMargins(0, 0, 0, offset);
        layoutContainer.setLayoutParams(layoutContainerParams);

        RelativeLayout.LayoutParams scrollButtonParams = (RelativeLayout.LayoutParams)
                fullScrollButton.getLayoutParams();
        // The scroll button sits 20 dp from the right and 20 dp above the navigation bar. Example:
        // with a 48 px bar and 20 dp equal to 40 px, its bottom margin is 88 px.
        scrollButtonParams.setMargins(0, 0, DisplayUtils.dpToPx(this, 20.0F), offset
                + DisplayUtils.dpToPx(this, 20.0F));
        fullScrollButton.setLayoutParams(scrollButtonParams);
    }
}
