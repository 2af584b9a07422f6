package com.wellavik.musicplayer.music.mp3;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;

public class AppStyles {

    public static class Styleable {
        public static final int[] MyVisuaView = R.styleable.MyVisuaView;
    }
}
