/*
 * Restarts MainService once the device finishes booting, but only when the stored "SERVICE_ON"
 * preference reads "true", ignoring case. Before Android O it skips the start if the service is
 * already running and otherwise starts it through DisplayUtils. On O and later it always calls
 * startForegroundService. Both paths wait one second using a Handler on the receiving thread.
 */
package com.wellavik.musicplayer.music.mp3.edge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;
import com.wellavik.musicplayer.music.mp3.edge.service.MainService;

public class StartUpBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            try {
                // If getString returns null, this call throws, and the catch below only prints the
                // error, so the broadcast handling still completes.
                if (ThemePrefs.getString(context, "SERVICE_ON").equalsIgnoreCase("true")) {
                    Log.d("StartUpBootReceiver", "   hehe");

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        if (DisplayUtils.isServiceRunning(context, MainService.class)) {
                            return;
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("StartUpBootReceiver", "   start service < O");
                                    DisplayUtils.startMainService(context);
                                }
                            }, 1000);
                        }
                    } else {
                        // This branch makes no isServiceRunning check; from Android O on, a
                        // service started from the background must be started with
                        // startForegroundService.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent serviceIntent = new Intent(context, MainService.class);
                                context.startForegroundService(serviceIntent);
                            }
                        }, 1000);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
