/*
 * Bound-service stub: onBind returns null, so no client can bind, and it defines nothing else.
 */
package com.wellavik.musicplayer.music.mp3.edge.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CountDownService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
