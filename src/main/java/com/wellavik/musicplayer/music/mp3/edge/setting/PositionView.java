/*
 * Builds a settings panel from a layout, restores its sliders, side radio buttons and colour bar
 * from saved preferences, and then attaches listeners that save each change and apply it to the
 * floating edge window. Moving a slider only computes values into fields. The save and the window
 * layout update happen when the touch ends, so onProgressChanged must have run before
 * onStopTrackingTouch. A side change is sent to MainService as an ACTION_LEFT or ACTION_RIGHT
 * intent, while a colour change repaints both handle backgrounds directly. Calls that reach the
 * edge window through MainService are wrapped in try/catch, so a failure there only prints a stack
 * trace.
 */
package com.wellavik.musicplayer.music.mp3.edge.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.model.ColorSeekBar;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;

/**
 * Settings panel for the floating edge: side, vertical position, width, height and colour. Each
 * change is saved through ThemePrefs and also pushed straight into MainService's static
 * window fields.
 */
public class PositionView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    View contentView;

    private SeekBar positionSeekBar, heightSeekBar, widthSeekBar;
    private RadioButton leftRadio, rightRadio;


    /**
     * These hold the raw slider progress between onProgressChanged and onStopTrackingTouch, where
     * it is saved so that restoreSettings can put the slider back.
     */
    private int positionProgress, widthProgress, heightProgress;

    /**
     * These are the upper bounds in dp for the edge width and height, which a slider progress of
     * 100 reaches.
     */
    private final int maxWidth = 13,
            maxHeight = 150;
    /**
     * These are derived from the slider progress: positionPx is a y offset in screen pixels, and
     * widthDp and heightDp are sizes in dp that become pixels only when applied to the window.
     */
    private float positionPx, widthDp, heightDp;

    public PositionView(Context context) {
        super(context);
        init();
    }
    ColorSeekBar colorSeekBar;
    public PositionView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    public PositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        contentView = inflate(getContext(), R.layout.setting_position_view,this);
        positionSeekBar = contentView.findViewById(R.id.set_position);
        widthSeekBar = contentView.findViewById(R.id.set_width);
        heightSeekBar = contentView.findViewById(R.id.set_height);
        rightRadio = contentView.findViewById(R.id.set_right);
        leftRadio = contentView.findViewById(R.id.set_left);
        colorSeekBar = contentView.findViewById(R.id.colorSlider);

        // Restoring runs before any listener is attached, so setting the progress and checking the
        // radios here neither sends a service intent nor fills the derived fields.
        restoreSettings();

        // Checking one radio unchecks the other, and the other's listener then gets isChecked
        // false and does nothing, so only one intent is sent per switch.
        rightRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onRightChecked(buttonView, isChecked));
        leftRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onLeftChecked(buttonView, isChecked));
        positionSeekBar.setOnSeekBarChangeListener(this);
        widthSeekBar.setOnSeekBarChangeListener(PositionView.this);
        heightSeekBar.setOnSeekBarChangeListener(PositionView.this);

        colorSeekBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> applyEdgeColor(colorBarPosition, alphaBarPosition, color));
    }
    /**
     * The colour value is saved together with both bar positions, because restoreSettings puts the
     * bars back from the saved positions rather than from the colour.
     */
    private void applyEdgeColor(int position, int alphaPos, int color) {
        try {
            ((GradientDrawable) MainService.swipeContainer.leftHandle.getBackground()).setColor(color);
            ((GradientDrawable) MainService.swipeContainer.rightHandle.getBackground()).setColor(color);
            // If a handle is missing or its background is not a GradientDrawable, the exception
            // skips these saves, so the colour is not saved either.
            ThemePrefs.putInt(getContext(), "SET_EDGE_COLOR", color);
            ThemePrefs.putInt(getContext(), "SET_EDGE_COLOR_POS", position);
            ThemePrefs.putInt(getContext(), "SET_EDGE_COLOR_A_POS", alphaPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLeftChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            rightRadio.setChecked(false);
            ThemePrefs.putString(getContext(), "SET_EDGE_DIRECTION", "left");
            try {
                Intent intent = new Intent(getContext(), MainService.class);
                // The service reads the action string to move the edge to the left side, and the
                // saved direction lets restoreSettings pick the radio later.
                intent.setAction("ACTION_LEFT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void restoreSettings() {
        try {
            // -1993 marks a value that has not been saved yet
            if (ThemePrefs.getInt(getContext(), "SEE_BAR_POS_VALUE") != -1993){
                positionSeekBar.setProgress(ThemePrefs.getInt(getContext(), "SEE_BAR_POS_VALUE"));
            }

            if (ThemePrefs.getInt(getContext(), "SEE_BAR_WIDTH_VALUE") != -1993){
                widthSeekBar.setProgress(ThemePrefs.getInt(getContext(), "SEE_BAR_WIDTH_VALUE"));
            }

            if (ThemePrefs.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE") != -1993){
                heightSeekBar.setProgress(ThemePrefs.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE"));
            }

            // Any saved direction other than "right", in any letter case, selects the left radio.
            if (ThemePrefs.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                rightRadio.setChecked(true);
                leftRadio.setChecked(false);
            } else {
                rightRadio.setChecked(false);
                leftRadio.setChecked(true);
            }

            // Only SET_EDGE_COLOR is checked for the sentinel, but the two bar positions are read
            // from their own keys, which applyEdgeColor writes at the same time.
            if (ThemePrefs.getInt(getContext(), "SET_EDGE_COLOR") != -1993){
                colorSeekBar.setColorBarPosition(ThemePrefs.getInt(getContext(), "SET_EDGE_COLOR_POS"));
                colorSeekBar.setAlphaBarPosition(ThemePrefs.getInt(getContext(), "SET_EDGE_COLOR_A_POS"));
            } else {
                // Until a colour has been saved, both bars start at the middle position 50.
                colorSeekBar.setColorBarPosition(50);
                colorSeekBar.setAlphaBarPosition(50);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRightChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            leftRadio.setChecked(false);
            ThemePrefs.putString(getContext(), "SET_EDGE_DIRECTION", "right");
            try {
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("ACTION_RIGHT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The progress is treated as a percentage. On a screen 2000 px high, a progress of 50
        // gives positionPx 1000.
        if (seekBar.getId() == R.id.set_position) {
            this.positionProgress = progress;
            positionPx = ((float) progress / 100) * MainService.getRealScreenSize(getContext()).y;
        }
        if (seekBar.getId() == R.id.set_width) {
            this.widthProgress = progress;
            // For example, a progress of 50 gives 0.5 × 13 = 6.5 dp.
            widthDp = ((float) progress / 100) * maxWidth;
        }
        if (seekBar.getId() == R.id.set_height) {
            this.heightProgress = progress;
            // For example, a progress of 50 gives 0.5 × 150 = 75 dp.
            heightDp = ((float) progress / 100) * maxHeight;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While the width slider is dragged, the preview is shown fully opaque;
        // onStopTrackingTouch fades it out again.
        if (seekBar.getId() == R.id.set_width){
            try {
                MainService.swipeContainer.widthPreview.setAlpha(1);
                MainService.swipeContainer.widthPreview.setVisibility(VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.set_position) {
            // The pixel offset is saved truncated to an int, and the same truncated value becomes
            // the window's y coordinate.
            ThemePrefs.putInt(getContext(), "SET_EDGE_POS", (int) positionPx);
            ThemePrefs.putInt(getContext(), "SEE_BAR_POS_VALUE", positionProgress);
            try {
                MainService.edgeParams.y = (int) positionPx;
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (seekBar.getId() == R.id.set_width) {
            // The saved width is truncated (6.5 dp becomes 6), but the window is sized from the
            // unrounded float through dpToPx.
            ThemePrefs.putInt(getContext(), "SET_EDGE_WIDTH", (int) widthDp);
            ThemePrefs.putInt(getContext(), "SEE_BAR_WIDTH_VALUE", widthProgress);
            try {
                // The fade lasts 1000 ms and runs while the window is resized.
                MainService.swipeContainer.widthPreview.animate().alpha(0).setDuration(1000);
                MainService.edgeParams.width = DisplayUtils.dpToPx(getContext(), widthDp);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (seekBar.getId() == R.id.set_height) {
            ThemePrefs.putInt(getContext(), "SET_EDGE_HEIGHT", (int) heightDp);
            ThemePrefs.putInt(getContext(), "SEE_BAR_HEIGHT_VALUE", heightProgress);
            try {
                MainService.edgeParams.height = DisplayUtils.dpToPx(getContext(), heightDp);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
