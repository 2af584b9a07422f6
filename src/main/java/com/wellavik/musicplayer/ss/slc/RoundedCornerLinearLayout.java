package com.wellavik.musicplayer.ss.slc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that paints the chosen corners over its content in the corner colour, so the
 * content looks rounded. Corner flags: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right.
 */
public class RoundedCornerLinearLayout extends LinearLayout {
    private int corners;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float radius;

    public RoundedCornerLinearLayout(Context context) {
        this(context, null);
    }

    public RoundedCornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 16 * context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.BLACK);
        setWillNotDraw(false);
    }

    public void setRoundedCorners(int corners) {
        this.corners = corners;
        invalidate();
    }

    public void setCornerColor(int corners, int color) {
        this.corners = corners;
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        invalidate();
    }

    /** Alpha (0-255) of the painted corners only. */
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float w = getWidth(), h = getHeight(), r = radius;
        path.reset();
        if ((corners & 1) != 0) addCorner(0, 0, r, 0, new RectF(0, 0, 2 * r, 2 * r), 270);
        if ((corners & 2) != 0) addCorner(w, 0, w, r, new RectF(w - 2 * r, 0, w, 2 * r), 0);
        if ((corners & 4) != 0) addCorner(0, h, 0, h - r, new RectF(0, h - 2 * r, 2 * r, h), 180);
        if ((corners & 8) != 0) addCorner(w, h, w - r, h, new RectF(w - 2 * r, h - 2 * r, w, h), 90);
        canvas.drawPath(path, paint);
    }

    /** One corner piece: from the corner point along the edge, then back along the arc. */
    private void addCorner(float x, float y, float edgeX, float edgeY, RectF oval, float startAngle) {
        path.moveTo(x, y);
        path.lineTo(edgeX, edgeY);
        path.arcTo(oval, startAngle, -90);
        path.close();
    }
}
