/*
 * Builds and caches one Retrofit instance whose base URL comes from shared preferences. getService
 * wires in the 30-second connect and read timeouts, the cache-header interceptor, the RxJava2 call
 * adapter and the Gson converter.
 */
package com.wellavik.musicplayer.music.mp3.network;

import android.preference.PreferenceManager;

import com.wellavik.musicplayer.music.mp3.Common;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public class RetrofitClient {

    public static final String BASE_URL_KEY = "preference_key_lastfm_url";
    public static final String DEFAULT_BASE_URL = "http://ws.audioscrobbler.com/2.0/";

    /**
     * Cached instance; null until the first getService call.
     */
    private static Retrofit service;

    /**
     * Built on the first call and kept in the static field; later calls return the same instance
     * until the server address setting changes.
     */
    public static Retrofit getService() {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(Common.getAppContext())
                .getString(BASE_URL_KEY, DEFAULT_BASE_URL);
        // An empty stored value counts as unset, so the default address is used.
        if (baseUrl.isEmpty()) baseUrl = DEFAULT_BASE_URL;
        // Compared as a string so a changed setting takes effect on the next call: after the
        // stored address changes, the next call builds a new client and Retrofit pointing at it.
        if (service == null || !service.baseUrl().toString().equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(new NetworkCacheInterceptor())
                    .build();
            // Retrofit's builder rejects a base URL whose path does not end with '/', so a stored
            // address must end with one.
            service = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return service;
    }

}
