/*
 * Chooses whether the wave path is drawn as a stroked line or filled down to the bottom edge.
 */
package com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.wave;

public enum DrawStyle {
    OUTLINE,
    FILL
}
