/*
 * Creates an equalizer, a virtualizer, a bass boost and a preset reverb on one audio session, sets
 * each to the same enabled flag, and exposes them through getters so callers can adjust them.
 * release frees all four together.
 */
package com.wellavik.musicplayer.music.mp3.equalizer;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

public class EqualizerEffects {


    private Virtualizer virtualizer;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private PresetReverb presetReverb;

    private boolean enabled = true;
    private int levelOne = 16;
    private int levelTwo = 16;
    private int levelThree = 16;
    private int levelFour = 16;
    private int levelFive = 16;
    private int levelSix = 16;
    private int levelSeven = 16;
    private short presetIndex = 0;
    private short bassStrength = 0;
    private short virtualizerStrength = 0;


    /**
     * Each effect is created with priority 0 and attached to the given audio session. The enabled
     * argument switches all four effects on or off at once.
     */
    public EqualizerEffects(int sessionId, boolean enabled) {
        this.equalizer = new Equalizer(0, sessionId);
        this.equalizer.setEnabled(enabled);
        this.virtualizer = new Virtualizer(0, sessionId);
        this.virtualizer.setEnabled(enabled);
        this.bassBoost = new BassBoost(0, sessionId);
        this.bassBoost.setEnabled(enabled);
        this.presetReverb = new PresetReverb(0, sessionId);
        this.presetReverb.setEnabled(enabled);
    }

    public Equalizer getEqualizer() {
        return this.equalizer;
    }

    public BassBoost getBassBoost() {
        return this.bassBoost;
    }

    public Virtualizer getVirtualizer() {
        return this.virtualizer;
    }

    /**
     * Call this once: the fields are nulled afterwards, so the getters return null and a second
     * call would throw a NullPointerException.
     */
    public void release() {
        this.equalizer.release();
        this.virtualizer.release();
        this.bassBoost.release();
        this.presetReverb.release();
        this.equalizer = null;
        this.virtualizer = null;
        this.bassBoost = null;
        this.presetReverb = null;
    }

    public PresetReverb getPresetReverb() {
        return this.presetReverb;
    }


}
