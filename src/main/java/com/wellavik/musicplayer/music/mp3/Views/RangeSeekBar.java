/*
 * Each thumb is held as a fraction from 0 to 1 of the span between the absolute bounds. toValue
 * and toNormalized convert fractions to and from values, and toScreenX and toNormalizedX convert
 * them to and from pixels. The setters and touch handling both keep normalizedMin at or below
 * normalizedMax. Each handled touch event moves one thumb, redraws, and reports both selected
 * values to the listener.
 */
package com.wellavik.musicplayer.music.mp3.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Only the runtime type of this value matters: toValue uses it to pick the boxed type it
     * returns.
     */
    private final T absoluteMin;
    private final double absMin;
    private final double absMax;
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * Chosen on ACTION_DOWN and kept for the MOVE and UP events that follow.
     */
    private boolean draggingMin;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        absMin = absoluteMin.doubleValue();
        absMax = absoluteMax.doubleValue();
        // The radius is 10dp, and the view height is three radii, for example 30px at density 1.
        thumbRadius = 10 * context.getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (thumbRadius * 3));
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // Clamps into [0, normalizedMax] so the minimum cannot pass the maximum. With bounds 0 to
        // 100 and the maximum at 0.5, setting 80 gives 0.8, which is clamped to 0.5.
        normalizedMin = Math.max(0d, Math.min(normalizedMax, toNormalized(value.doubleValue())));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Likewise clamps into [normalizedMin, 1].
        normalizedMax = Math.min(1d, Math.max(normalizedMin, toNormalized(value.doubleValue())));
        invalidate();
    }

    private double toNormalized(double value) {
        // Equal bounds give 0 to avoid dividing by zero. With bounds 10 to 30, the value 15
        // becomes 0.25.
        return absMax == absMin ? 0d : (value - absMin) / (absMax - absMin);
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double v = absMin + normalized * (absMax - absMin);
        // Integer results are rounded: with bounds 0 to 10, a fraction of 0.26 gives 2.6, which
        // becomes 3.
        if (absoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        if (absoluteMin instanceof Long) return (T) Long.valueOf(Math.round(v));
        if (absoluteMin instanceof Float) return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private float toScreenX(double normalized) {
        // The track is inset by one radius on each side so thumbs at 0 and 1 stay fully visible.
        // With a width of 220 and a radius of 10, 0 maps to 10 and 1 maps to 210.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalizedX(float x) {
        double width = getWidth() - 2 * thumbRadius;
        // The inverse conversion is clamped to [0, 1]. A usable width of 0 or less, as before
        // layout, returns 0.
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's spec; the height is three radii whatever the height spec
        // says.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(255, 87, 34));
        canvas.drawLine(toScreenX(normalizedMin), y, toScreenX(normalizedMax), y, paint);
        canvas.drawCircle(toScreenX(normalizedMin), y, thumbRadius, paint);
        canvas.drawCircle(toScreenX(normalizedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        double x = toNormalizedX(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is chosen. If both thumbs sit at the same spot, a touch to
                // their left moves the minimum and any other touch moves the maximum, so they can
                // separate in either direction. For example, with both at 0.5, a touch at 0.3
                // picks the minimum.
                draggingMin = Math.abs(x - normalizedMin) < Math.abs(x - normalizedMax)
                        || (normalizedMin == normalizedMax && x < normalizedMin);
                // Stops the parent from intercepting the rest of this gesture while a thumb is
                // dragged.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // ACTION_DOWN falls through, so the press itself moves the chosen thumb.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The moved thumb is clamped against the other one, so dragging the minimum past
                // the maximum stops it at the maximum.
                if (draggingMin) normalizedMin = Math.min(x, normalizedMax);
                else normalizedMax = Math.max(x, normalizedMin);
                invalidate();
                // The listener fires on every handled event, including each MOVE.
                if (listener != null) listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                return true;
        }
        return super.onTouchEvent(event);
    }
}
