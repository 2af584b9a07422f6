/*
 * Shows and edits the audio effects on the player's audio session. getEffects keeps one static
 * EqualizerEffects bound to a single session; whenever a different session is asked for, it
 * releases the old object and builds a new one from the "equalizer" preferences. onCreate takes
 * the session from the music service, gets the effects, then builds one seek bar per band and
 * wires up the switch, bass, virtualizer and reverb controls. Each control applies its value to
 * the shared effects and also writes it under the key getEffects reads, so the next session starts
 * from the last values.
 */
package com.wellavik.musicplayer.music.mp3.equalizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.Common;

/**
 * Equalizer bands, bass boost, virtualizer and reverb preset on the music service's audio
 * session. The effects outlive this screen and the settings are kept in the "equalizer" store.
 */
public class EqualizerActivity extends AppCompatActivity {

    /**
     * The order matches PresetReverb's preset numbers 0 to 6, because the spinner position is
     * passed straight to setPreset.
     */
    private static final String[] REVERB_PRESETS = {"None", "Small room", "Medium room", "Large room",
            "Medium hall", "Large hall", "Plate"};
    /**
     * Shared by every instance and by every caller of getEffects. The listeners below use this
     * field rather than a local copy, so they always reach the effects of the latest session.
     */
    private static EqualizerEffects effects;
    /**
     * -1 is never a valid session, so the first call always builds the effects.
     */
    private static int effectsSession = -1;
    private SharedPreferences prefs;

    /**
     * The effects of the given session, created and given the stored settings when the session
     * changes.
     */
    public static EqualizerEffects getEffects(Context context, int sessionId) {
        if (effects == null || effectsSession != sessionId) {
            // Releases the previous session's effects before the field is overwritten.
            if (effects != null) effects.release();
            SharedPreferences prefs = context.getSharedPreferences("equalizer", Context.MODE_PRIVATE);
            effects = new EqualizerEffects(sessionId, prefs.getBoolean("enabled", false));
            effectsSession = sessionId;
            Equalizer equalizer = effects.getEqualizer();
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                // Stored levels are in millibels. A band that was never saved defaults to 0, which
                // is a flat level.
                equalizer.setBandLevel(band, (short) prefs.getInt("band" + band, 0));
            }
            effects.getBassBoost().setStrength((short) prefs.getInt("bass", 0));
            effects.getVirtualizer().setStrength((short) prefs.getInt("virtualizer", 0));
            effects.getPresetReverb().setPreset((short) prefs.getInt("reverb", 0));
        }
        return effects;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        prefs = getSharedPreferences("equalizer", MODE_PRIVATE);
        Common app = (Common) getApplicationContext();
        // Falls back to session 0 when the app has no music service yet.
        int sessionId = app.isInitialized() ? app.getMusicService().getMediaPlayer().getAudioSessionId() : 0;
        final EqualizerEffects eq;
        // If the effects cannot be created, the screen shows a message and closes before any
        // control is built, so no listener ever sees a missing effects object.
        try {
            eq = getEffects(this, sessionId);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.equalizer_unavailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        findViewById(R.id.eq_back).setOnClickListener(v -> finish());

        SwitchCompat onOff = findViewById(R.id.eq_switch);
        onOff.setChecked(prefs.getBoolean("enabled", false));
        onOff.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean("enabled", checked).apply();
            effects.getEqualizer().setEnabled(checked);
            effects.getBassBoost().setEnabled(checked);
            effects.getVirtualizer().setEnabled(checked);
            effects.getPresetReverb().setEnabled(checked);
        });

        // One seek bar per band, from the lowest to the highest level in millibels.
        final Equalizer equalizer = eq.getEqualizer();
        // Bounds of the band level in millibels, as reported by the device.
        final short minLevel = equalizer.getBandLevelRange()[0];
        short maxLevel = equalizer.getBandLevelRange()[1];
        LinearLayout bands = findViewById(R.id.eq_bands);
        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
            final short band = i;
            TextView label = new TextView(this);
            // getCenterFreq returns milliHertz, so dividing by 1000 shows hertz; 60000 becomes "60
            // Hz".
            label.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");
            bands.addView(label);
            SeekBar bar = new SeekBar(this);
            // A SeekBar starts at 0, so progress is offset by the minimum. With a range of -1500
            // to 1500 the bar runs from 0 to 3000, and progress 1500 means 0 mB.
            bar.setMax(maxLevel - minLevel);
            // setProgress runs before the listener is attached, so filling in the current level
            // writes nothing back to preferences.
            bar.setProgress(equalizer.getBandLevel(band) - minLevel);
            bar.setOnSeekBarChangeListener(new SeekListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    effects.getEqualizer().setBandLevel(band, (short) (progress + minLevel));
                    prefs.edit().putInt("band" + band, progress + minLevel).apply();
                }
            });
            bands.addView(bar);
        }

        SeekBar bass = findViewById(R.id.eq_bass);
        // Same order as the bands: the current strength is shown first and the listener is added
        // after.
        bass.setProgress(eq.getBassBoost().getRoundedStrength());
        bass.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effects.getBassBoost().setStrength((short) progress);
                prefs.edit().putInt("bass", progress).apply();
            }
        });
        SeekBar virtualizer = findViewById(R.id.eq_virtualizer);
        virtualizer.setProgress(eq.getVirtualizer().getRoundedStrength());
        virtualizer.setOnSeekBarChangeListener(new SeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                effects.getVirtualizer().setStrength((short) progress);
                prefs.edit().putInt("virtualizer", progress).apply();
            }
        });

        Spinner reverb = findViewById(R.id.eq_reverb);
        reverb.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, REVERB_PRESETS));
        // Restores the saved preset position. The default 0 is the first entry, "None".
        reverb.setSelection(prefs.getInt("reverb", 0));
        reverb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                effects.getPresetReverb().setPreset((short) position);
                prefs.edit().putInt("reverb", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Leaves both touch-tracking callbacks empty, so each listener above only has to supply
     * onProgressChanged.
     */
    private abstract static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
