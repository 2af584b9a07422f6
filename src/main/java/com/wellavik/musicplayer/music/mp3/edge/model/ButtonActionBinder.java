package com.wellavik.musicplayer.music.mp3.edge.model;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.wellavik.musicplayer.music.mp3.Common;

/**
 * Binds a control button to its action: playback for "next", "previous" and "playpause", the
 * EDIT_MODE_* broadcast for the edit-mode bar's "bot_*" buttons. The button shrinks while pressed.
 * A button whose focusableInTouchMode was cleared (dimmed) does nothing until bound again.
 */
public class ButtonActionBinder {

    public static void bind(View view, Context context, String action) {
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    if (v.isFocusableInTouchMode()) {
                        perform(context, action);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    break;
            }
            return true;
        });
        // Reached through performClick (accessibility); taps are handled above.
        view.setOnClickListener(v -> {
            if (v.isFocusableInTouchMode()) {
                perform(context, action);
            }
        });
    }

    private static void perform(Context context, String action) {
        Common app = (Common) context.getApplicationContext();
        switch (action) {
            case "next":
                app.getPlaybackController().skipNext();
                break;
            case "previous":
                app.getPlaybackController().skipPrevious();
                break;
            case "playpause":
                app.getPlaybackController().togglePlayPause();
                break;
            default:
                // "bot_edit_tag" -> EDIT_MODE_TAG, "bot_play" -> EDIT_MODE_PLAY, ...
                String name = action.equals("bot_edit_tag") ? "TAG" : action.substring(4).toUpperCase();
                context.sendBroadcast(new Intent("EDIT_MODE_" + name));
                break;
        }
    }
}
