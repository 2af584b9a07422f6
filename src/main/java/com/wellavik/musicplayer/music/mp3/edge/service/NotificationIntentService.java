package com.wellavik.musicplayer.music.mp3.edge.service;

import android.app.IntentService;
import android.content.Intent;

import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;

/**
 * Handles the stop button of MainService's notification: the edge service is switched off as the
 * settings switch does it.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "stop_service".equals(intent.getAction())) {
            ThemePrefs.putString(getApplicationContext(), "SERVICE_ON", "false");
            ThemePrefs.putString(getApplicationContext(), "NOTI_SERVICE", "false");
            stopService(new Intent(getApplicationContext(), MainService.class));
            sendBroadcast(new Intent("ACTION_UPDATE_SETTING_UI"));
        }
    }
}
