/*
 * Gson model for an album lookup response, keeping only the album's list of image entries, each
 * read from the JSON key #text.
 */
package com.wellavik.musicplayer.music.mp3.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AlbumInfoResponse {

    @SerializedName("album")
    public AlbumDetail album;

    public static class AlbumDetail {
        @SerializedName("image")
        public ArrayList<AlbumImage> images;
    }

    public static class AlbumImage {
        @SerializedName("#text")
        public String text;
    }

}
