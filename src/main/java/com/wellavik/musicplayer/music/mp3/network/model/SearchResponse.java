/*
 * Gson model for a search response: a list of results whose fields map JSON keys by name, with
 * primaryGenreName read into genre and artworkUrl100 into artworkUrl.
 */
package com.wellavik.musicplayer.music.mp3.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse {

    @SerializedName("results")
    public List<SearchResult> results;

    public static class SearchResult {
        @SerializedName("collectionName")
        public String collectionName;
        @SerializedName("artistName")
        public String artistName;
        @SerializedName("trackName")
        public String trackName;
        @SerializedName("primaryGenreName")
        public String genre;
        @SerializedName("artworkUrl100")
        public String artworkUrl;
        @SerializedName("releaseDate")
        public String releaseDate;
        /**
         * A missing numeric key leaves trackCount or trackNumber at 0, while a missing string key
         * stays null.
         */
        @SerializedName("trackCount")
        public int trackCount;
        @SerializedName("trackNumber")
        public int trackNumber;
    }

}
