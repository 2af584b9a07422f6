/*
 * Mutable pair of a long number and a text label, both public fields.
 */
package com.wellavik.musicplayer.music.mp3.models;

public class NumberLabel {

    public long number;
    public String label;

    public NumberLabel(long number, String label) {
        this.number = number;
        this.label = label;
    }

}
