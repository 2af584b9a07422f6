/*
 * Which clip edge the wave's points rest on before their first tween.
 */
package com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.wave;

public enum WaveGravity {
    TOP,
    BOTTOM
}
