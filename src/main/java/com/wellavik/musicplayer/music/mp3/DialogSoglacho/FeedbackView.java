/*
 * Compound view that inflates the feedback layout into itself and reads back the text typed into
 * its content field.
 */
package com.wellavik.musicplayer.music.mp3.DialogSoglacho;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;

public class FeedbackView extends RelativeLayout {

    public FeedbackView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.feedback, this);
        CheckBox checkBox = findViewById(R.id.attach_log);
    }

    /**
     * Returns an empty string rather than null when the field holds no text.
     */
    public String getContent() {
        TextView t = findViewById(R.id.feedback_content);
        if (t.getText() == null) {
            return "";
        }
        return t.getText().toString();
    }
}
