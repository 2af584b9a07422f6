package com.wellavik.musicplayer.music.mp3.network;

import com.wellavik.musicplayer.music.mp3.network.model.AlbumInfoResponse;
import com.wellavik.musicplayer.music.mp3.network.model.ArtistInfoResponse;
import com.wellavik.musicplayer.music.mp3.network.model.SearchResponse;

import d.c.o;
import d.c.t;
import d.c.x;

/**
 * The two info methods fix method, key and json format in their path string. searchTracks has no
 * fixed string, so everything comes from its three arguments.
 */
public interface LastFmApi {
    @o(a = "?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    d.b_2<ArtistInfoResponse> getArtistInfo(@t(a = "artist") String artist);

    @o
    d.b_2<SearchResponse> searchTracks(@x String url, @t(a = "term") String term, @t(a = "entity") String entity);

    @o(a = "?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    d.b_2<AlbumInfoResponse> getAlbumInfo(@t(a = "album") String album, @t(a = "artist") String artist);
}
