/*
 * Retrofit interface for three remote lookups, all sent as POST requests. The artist and album
 * calls resolve against RetrofitClient's base URL, with method, key and format fixed in the
 * relative URL and the names added as query parameters.
 */
package com.wellavik.musicplayer.music.mp3.network;

import com.wellavik.musicplayer.music.mp3.network.model.AlbumInfoResponse;
import com.wellavik.musicplayer.music.mp3.network.model.ArtistInfoResponse;
import com.wellavik.musicplayer.music.mp3.network.model.SearchResponse;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface LastFmApi {
    @POST("?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    Call<ArtistInfoResponse> getArtistInfo(@Query("artist") String artist);

    @POST
    Call<SearchResponse> searchTracks(@Url String url, @Query("term") String term, @Query("entity") String entity);

    @POST("?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    Call<AlbumInfoResponse> getAlbumInfo(@Query("album") String album, @Query("artist") String artist);
}
