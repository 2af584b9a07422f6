/*
 * A custom view with two horizontal bars. The upper bar interpolates across COLORS, and the lower
 * bar fades the picked colour from opaque to transparent. Touch input and the setters both clamp
 * their value, store a position, then call changed(). changed() redraws and calls the listener
 * even when the value did not change. getColor derives the colour from both stored positions, and
 * onDraw uses it for the alpha bar and places both thumbs from them.
 */
package com.wellavik.musicplayer.music.mp3.edge.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour bar (positions 0-100) over an alpha bar (positions 0-255, alpha = 255 - position).
 * Each change, by touch or by a setter, is reported with both positions and the picked colour.
 */
public class ColorSeekBar extends View {
    /**
     * Eleven stops give ten equal segments across positions 0–100.
     */
    private static final int[] COLORS = {0xFF000000, 0xFF9900FF, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
            0xFFFF0000, 0xFFFF00FF, 0xFFFF6600, 0xFFFFFF00, 0xFFFFFFFF, 0xFF000000};
    private static final int MAX_COLOR = 100, MAX_ALPHA = 255;

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorBarPosition, alphaBarPosition;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context) {
        super(context);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_COLOR, position));
        changed();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(MAX_ALPHA, position));
        changed();
    }

    public int getColor() {
        // f is the position scaled to segment units. i is the segment, capped at 9 so position 100
        // still has a next stop. t is the fraction within the segment. At 25, f = 2.5, so it
        // blends halfway from blue to green and gives RGB (0, 127, 127). At 100, i = 9 and t = 1,
        // which gives the last stop, black.
        float f = colorBarPosition / (float) MAX_COLOR * (COLORS.length - 1);
        int i = Math.min((int) f, COLORS.length - 2);
        float t = f - i;
        int a = COLORS[i], b = COLORS[i + 1];
        // Alpha runs against the position: 0 is fully opaque and 255 is fully transparent.
        return Color.argb(MAX_ALPHA - alphaBarPosition,
                (int) (Color.red(a) + t * (Color.red(b) - Color.red(a))),
                (int) (Color.green(a) + t * (Color.green(b) - Color.green(a))),
                (int) (Color.blue(a) + t * (Color.blue(b) - Color.blue(a))));
    }

    private void changed() {
        invalidate();
        if (listener != null) listener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), half = getHeight() / 2f;
        paint.setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
        // The colour bar fills the top 80% of the upper half, and the alpha bar covers the lower
        // half up to 1.8 half-heights.
        canvas.drawRect(0, 0, w, half * 0.8f, paint);
        // Alpha is forced to full so the gradient shows the hue, running from opaque at the left
        // to transparent at the right.
        int opaque = getColor() | 0xFF000000;
        paint.setShader(new LinearGradient(0, 0, w, 0, opaque, opaque & 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRect(0, half, w, half * 1.8f, paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        // Each thumb's x is the position's share of the width, and it is centred vertically on its
        // bar.
        canvas.drawCircle(w * colorBarPosition / MAX_COLOR, half * 0.4f, half * 0.4f, paint);
        canvas.drawCircle(w * alphaBarPosition / MAX_ALPHA, half * 1.4f, half * 0.4f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // x is clamped to 0–1 so drags past either edge pin to the ends.
        float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
        // Every touch action in the upper half moves the colour bar, and every one in the lower
        // half moves the alpha bar.
        if (event.getY() < getHeight() / 2f) {
            setColorBarPosition(Math.round(x * MAX_COLOR));
        } else {
            setAlphaBarPosition(Math.round(x * MAX_ALPHA));
        }
        return true;
    }
}
