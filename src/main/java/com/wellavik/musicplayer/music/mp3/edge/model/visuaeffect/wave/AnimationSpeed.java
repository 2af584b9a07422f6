/*
 * Three animation speeds; the wave turns each ordinal into frames per tween step.
 */
package com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.wave;

public enum AnimationSpeed {
    SLOW,
    MEDIUM,
    FAST
}
