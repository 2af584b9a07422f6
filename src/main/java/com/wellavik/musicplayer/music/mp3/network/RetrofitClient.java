package com.wellavik.musicplayer.music.mp3.network;

import b.x;

import d.a.a.h;
import d.n;

import java.util.concurrent.TimeUnit;

public class RetrofitClient {

    private static n service;

    /**
     * Built on the first call and kept in the static field; later calls return the same instance.
     */
    public static n getService() {
        if (service == null) {
            x client = new x.a_2()
                    .a(30L, TimeUnit.SECONDS)
                    .b(30L, TimeUnit.SECONDS)
                    .a(new NetworkCacheInterceptor())
                    .a();
            service = new n.a_2()
                    .a(client)
                    .a("http://ws.audioscrobbler.com/2.0/")
                    .a(h.a())
                    .a(d.b.a.a_2.a())
                    .a();
        }
        return service;
    }

}
