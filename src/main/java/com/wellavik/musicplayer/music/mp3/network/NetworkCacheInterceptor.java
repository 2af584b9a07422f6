/*
 * OkHttp interceptor that rewrites Cache-Control headers in both directions, plus a static
 * connectivity check. Each outgoing request is marked public and allows a stale response up to
 * 2419200 seconds (28 days) old. Each response's header is replaced with max-age=600, ten minutes
 * of freshness, whatever the server sent.
 */
package com.wellavik.musicplayer.music.mp3.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.Interceptor;
import okhttp3.Response;

import com.wellavik.musicplayer.music.mp3.Common;

import java.io.IOException;

public class NetworkCacheInterceptor implements Interceptor {

    /**
     * False when getActiveNetworkInfo returns null (no active network) or the network is not
     * connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) Common.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request().newBuilder()
                .header("Cache-Control", "public, max-stale=" + 2419200)
                .build());

        return response
                .newBuilder()
                .header("Cache-Control", "max-age=600")
                .build();
    }
}
