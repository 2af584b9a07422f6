/*
 * Maps broadcasts from the notification and the queue widget to music service calls.
 */
package com.wellavik.musicplayer.music.mp3.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavik.musicplayer.music.mp3.Common;

/**
 * Receiver for all notification related events.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private Common app;

    @Override
    public void onReceive(Context context, Intent intent) {
        app = (Common) context.getApplicationContext();
        // An INDEX extra takes priority over the action, which is then never examined. The song at
        // that index plays only once the application is initialized.
        if (intent.hasExtra("INDEX")) {
                if (app.isInitialized()) {
                    app.getMusicService().playSongAt(intent.getExtras().getInt
                            ("INDEX"));
                }
            return;
        }
        try {
            // Actions match case-insensitively, and an unmatched action does nothing. Exceptions,
            // such as one from a null action, are discarded. PAUSE toggles playback rather than
            // only pausing, and STOP stops the service itself.
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.example.audioplayer.edgemusic.action.NEXT"))
                app.getMusicService().skipNext();
            else if (action.equalsIgnoreCase("com.example.audioplayer.edgemusic.action.PAUSE"))
                app.getMusicService().togglePlayback();
            else if (action.equalsIgnoreCase("com.example.audioplayer.edgemusic.action.PREVIOUS"))
                app.getMusicService().skipPrevious();
            else if (action.equalsIgnoreCase("com.example.audioplayer.edgemusic.action.STOP"))
                app.getMusicService().stopSelf();
        } catch (Exception e) {
        }
    }
}
