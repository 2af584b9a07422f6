package com.wellavik.musicplayer.music.mp3.network.model;

import java.util.ArrayList;

public class AlbumInfoResponse {

    @com.google.a.a.c_2(a = "album")
    public AlbumDetail album;

    public static class AlbumDetail {
        @com.google.a.a.c_2(a = "image")
        public ArrayList<AlbumImage> images;
    }

    public static class AlbumImage {
        /**
         * The JSON key "#text" is not a legal Java name, hence the field name text.
         */
        @com.google.a.a.c_2(a = "#text")
        public String text;
    }

}
