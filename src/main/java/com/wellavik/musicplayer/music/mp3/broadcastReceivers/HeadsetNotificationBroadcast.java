/*
 * Turns media-button key presses into playback commands on the application's playback controller.
 * Only key-down events count, and a second press within 500 ms of the recorded time skips to the
 * next song instead of running the key's own command.
 */
package com.wellavik.musicplayer.music.mp3.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.wellavik.musicplayer.music.mp3.Common;

import java.util.Objects;

public class HeadsetNotificationBroadcast extends BroadcastReceiver {

    /**
     * Static so the time survives across receiver instances, each of which handles one broadcast.
     */
    private static long lastPressTime = 0;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        Common app = (Common) context.getApplicationContext();

        if (Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_MEDIA_BUTTON)) {

            KeyEvent event = (KeyEvent) Objects.requireNonNull(intent.getExtras()).get(Intent.EXTRA_KEY_EVENT);

            // One physical press sends both a down and an up event, so ignoring key-up keeps a
            // single press from looking like a double press.
            if (Objects.requireNonNull(event).getAction() == KeyEvent.ACTION_DOWN) {
                try {
                    // The time is recorded only when no skip happens. A press at 1000 ms stores
                    // 1000; presses at 1300 ms and 1450 ms both fall within 500 ms of it and each
                    // skip; a press at 1600 ms runs its normal command and stores 1600.
                    if (SystemClock.elapsedRealtime() - lastPressTime < 500) { // Double KeyPress in short time period?
                        app.getPlaybackController().skipNext();
                        return;
                    }
                    lastPressTime = SystemClock.elapsedRealtime();
                    // Play and headset hook both resume, and pause and stop both stop. Key codes
                    // not listed are ignored but still update the recorded time.
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            app.getPlaybackController().resume();
                            break;
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            app.getPlaybackController().resume();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            app.getPlaybackController().stop();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            app.getPlaybackController().stop();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            app.getPlaybackController().skipNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            app.getPlaybackController().skipPrevious();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            app.getPlaybackController().togglePlayPause();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
