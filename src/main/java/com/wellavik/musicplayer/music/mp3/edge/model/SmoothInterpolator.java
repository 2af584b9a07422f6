/*
 * Smoothstep interpolator, 3t² − 2t³, flat at both ends.
 */
package com.wellavik.musicplayer.music.mp3.edge.model;

import android.view.animation.Interpolator;

/**
 * Eases in and out (smoothstep).
 */
public class SmoothInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        // 0 maps to 0, 0.5 to 0.5 and 1 to 1.
        return t * t * (3 - 2 * t);
    }
}
