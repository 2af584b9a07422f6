/*
 * The edge handle window. It reads its child views once it has been inflated, shows only the
 * handle for the configured side, and tints both handles with the stored colour if one is set. It
 * also exposes widthPreview, which PositionView shows while the width is dragged.
 */
package com.wellavik.musicplayer.music.mp3.edge.service;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.prefs.ThemePrefs;

/**
 * The edge handle window: a handle for each side (only the configured one is shown) and a width
 * preview that PositionView shows while the width is dragged.
 */
public class SwipeServiceView extends FrameLayout {
    public View leftHandle;
    public View rightHandle;
    public View widthPreview;

    public SwipeServiceView(Context context) {
        super(context);
    }

    public SwipeServiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        leftHandle = findViewById(R.id.left_handle);
        rightHandle = findViewById(R.id.right_handle);
        widthPreview = findViewById(R.id.width_preview);
        boolean right = ThemePrefs.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right");
        leftHandle.setVisibility(right ? GONE : VISIBLE);
        rightHandle.setVisibility(right ? VISIBLE : GONE);
        int color = ThemePrefs.getInt(getContext(), "SET_EDGE_COLOR");
        // -1993 is ThemePrefs' value for an unset int, and in that case the handles keep their
        // layout colour.
        if (color != -1993) {
            ((GradientDrawable) leftHandle.getBackground()).setColor(color);
            ((GradientDrawable) rightHandle.getBackground()).setColor(color);
        }
    }
}
