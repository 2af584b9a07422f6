package com.wellavik.musicplayer.music.mp3.network.model;

import java.util.ArrayList;

public class ArtistInfoResponse {

    @com.google.a.a.c_2(a = "artist")
    public ArtistDetail artist;

    public static class ArtistDetail {
        @com.google.a.a.c_2(a = "image")
        public ArrayList<ArtistImage> images;
    }

    public static class ArtistImage {
        /**
         * The JSON key "#text" is not a legal Java name, hence the field name text.
         */
        @com.google.a.a.c_2(a = "#text")
        public String text;
    }

}
