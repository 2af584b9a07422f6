/*
 * Forwards headset plug and unplug broadcasts to the music service, skipping the state replayed
 * when the receiver is registered.
 */
package com.wellavik.musicplayer.music.mp3.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wellavik.musicplayer.music.mp3.Common;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    private Common app;

    @Override
    public void onReceive(Context context, Intent intent) {
        app = (Common) context.getApplicationContext();
         // The sticky state delivered on registration is not a plug change.
         if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) && !isInitialStickyBroadcast()) {
            // State 0 means unplugged and 1 means plugged. A missing extra reads as -1 and, like
            // any other value, is ignored.
            int state = intent.getIntExtra("state", -1);
             Log.d("state", "" + state);
             switch (state) {
                case 0:
                    app.getMusicService().onHeadsetUnplugged();
                    break;
                case 1:
                    app.getMusicService().onHeadsetPlugged();
                    break;
                default:
                    break;
            }
        }
    }
}
