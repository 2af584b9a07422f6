/*
 * Lets the user pick a visualizer color on a color seek bar, preview it live on a wave view, and
 * store it with an on/off flag in ThemePrefs. onCreate sets up the toolbar and preview, attaches
 * the seek bar listener, and then restores the bar positions. Each color change goes through
 * setEffectColor, which updates the preview and caches the color and both bar positions in fields.
 * The OK button and the menu switch write those cached fields to ThemePrefs. Every back navigation
 * passes through onBackPressed, which calls the helper that onCreate preloaded.
 */
package com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.ads.InterstitialAdHelper;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.model.ColorSeekBar;
import com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.wave.MusicVisualizerWave;

public class VisualizerEffect extends AppCompatActivity implements View.OnClickListener {

    MusicVisualizerWave wavePreview;
    ColorSeekBar colorSeekBar;
    TextView okButton;
    /**
     * The helper is preloaded in onCreate and asked to load on every back press.
     */
    private InterstitialAdHelper tracker=new InterstitialAdHelper();

    /**
     * These three fields hold the values from the latest seek bar callback and stay 0 until one
     * arrives; the OK button and the switch persist them.
     */
    int colorBarPosition;
    int alphaBarPosition;
    int colorValue;
    SwitchCompat enableSwitch;
    private Toolbar toolbar;

    /**
     * The preview is updated first, so if setColor throws, the fields keep the previous values and
     * a later save stores the last color the preview accepted.
     */
    private void setEffectColor(int colorBarPosition, int alphaBarPosition, int color) {
        try {
            wavePreview.setColor(color);
            this.colorBarPosition = colorBarPosition;
            this.alphaBarPosition = alphaBarPosition;
            colorValue = color;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Only the bar positions are restored here, and colorValue is left to the seek bar callback;
     * with nothing saved, both bars sit at 50.
     */
    private void restoreColorBars() {
        // -1993 means no effect color has been saved yet
        if (ThemePrefs.getInt(this, "COLOR_EFFECT_INT") != -1993) {
            colorSeekBar.setColorBarPosition(ThemePrefs.getInt(this, "COLOR_EFFECT_POS"));
            colorSeekBar.setAlphaBarPosition(ThemePrefs.getInt(this, "COLOR_EFFECT_ALPHA"));
        } else {
            colorSeekBar.setColorBarPosition(50);
            colorSeekBar.setAlphaBarPosition(50);
        }
    }

    /**
     * The dialog has a message and no buttons; it is shown right after the OK button saves.
     */
    public void showEffectNote() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.effect_note);
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The toolbar's navigation icon also ends up here, so the helper's load runs for both the
     * system back key and the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        tracker.loadAd();
        super.onBackPressed();

    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok_button) {
            // The three keys are written together, because restoreColorBars reads POS and ALPHA
            // only when INT holds a saved color.
            ThemePrefs.putInt(getApplicationContext(), "COLOR_EFFECT_INT", colorValue);
            ThemePrefs.putInt(getApplicationContext(), "COLOR_EFFECT_POS", colorBarPosition);
            ThemePrefs.putInt(getApplicationContext(), "COLOR_EFFECT_ALPHA", alphaBarPosition);
            showEffectNote();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visualizer_effect);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        toolbar= findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Visualizer effect");
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The navigation icon is routed through onBackClick to onBackPressed rather than finishing
        // directly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick(view);
            }
        });




        this.okButton = findViewById(R.id.ok_button);
        this.wavePreview = findViewById(R.id.wave_preview);

        // The preview starts running as soon as the view is found, before any color is chosen.
        this.wavePreview.resume();
        this.colorSeekBar = findViewById(R.id.color_effect);
        this.colorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                setEffectColor(colorBarPosition, alphaBarPosition, color);
            }
        });
        // This runs after the listener is attached, so any change callback the seek bar raises for
        // these positions reaches setEffectColor.
        restoreColorBars();
        this.okButton.setOnClickListener(this);
        this.tracker.preload(this);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.switch_menu, menu);

        enableSwitch = menu.findItem(R.id.myswitch).getActionView().findViewById(R.id.switchButton);

        // Any stored value other than "false", ignoring case, shows the switch as on.
        if (!ThemePrefs.getString(this, "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            enableSwitch.setChecked(true);
        } else {
            enableSwitch.setChecked(false);
        }

        // The listener is attached after setChecked, so setting the initial state does not write
        // anything back to ThemePrefs.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Turning the switch on also saves the cached color and positions; turning it off
                // writes only the flag and keeps the stored color.
                if (b) {
                    ThemePrefs.putString(getApplicationContext(), "EFFECT_ENABLE", "true");
                    ThemePrefs.putInt(getApplicationContext(), "COLOR_EFFECT_INT", colorValue);
                    ThemePrefs.putInt(getApplicationContext(), "COLOR_EFFECT_POS", colorBarPosition);
                    ThemePrefs.putInt(getApplicationContext(), "COLOR_EFFECT_ALPHA", alphaBarPosition);
                } else {
                    ThemePrefs.putString(getApplicationContext(), "EFFECT_ENABLE", "false");


                }
            }
        });

        return true;
    }




}
