package com.wellavik.musicplayer.music.mp3.network.model;

import java.util.List;

public class SearchResponse {

    @com.google.a.a.c_2(a = "results")
    public List<SearchResult> results;

    public static class SearchResult {
        @com.google.a.a.c_2(a = "collectionName")
        public String collectionName;
        @com.google.a.a.c_2(a = "artistName")
        public String artistName;
        @com.google.a.a.c_2(a = "trackName")
        public String trackName;
        /**
         * Field names differ from the JSON keys here: genre comes from primaryGenreName and
         * artworkUrl from artworkUrl100.
         */
        @com.google.a.a.c_2(a = "primaryGenreName")
        public String genre;
        @com.google.a.a.c_2(a = "artworkUrl100")
        public String artworkUrl;
        @com.google.a.a.c_2(a = "releaseDate")
        public String releaseDate;
        /**
         * As ints these can never be null; a value that is never filled in reads as 0.
         */
        @com.google.a.a.c_2(a = "trackCount")
        public int trackCount;
        @com.google.a.a.c_2(a = "trackNumber")
        public int trackNumber;
    }

}
