/*
 * Gson model for an artist lookup response, keeping only the artist's list of image entries, each
 * read from the JSON key #text.
 */
package com.wellavik.musicplayer.music.mp3.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ArtistInfoResponse {

    @SerializedName("artist")
    public ArtistDetail artist;

    public static class ArtistDetail {
        @SerializedName("image")
        public ArrayList<ArtistImage> images;
    }

    public static class ArtistImage {
        @SerializedName("#text")
        public String text;
    }

}
