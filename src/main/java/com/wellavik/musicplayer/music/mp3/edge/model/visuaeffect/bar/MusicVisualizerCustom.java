/*
 * Draws a row of thin bars with random heights and changes the fill color on every frame by
 * cycling through ten color resources. The constructor reads the animate attribute but does not
 * start the redraw loop. The loop starts on startAnimation or when the window becomes visible, and
 * it stops on stopAnimation or GONE. onSizeChanged computes the gap, slot and bar counts that
 * onDraw uses to place each bar.
 */
package com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;

import java.util.Random;

public class MusicVisualizerCustom extends View {
    /**
     * When true, bars near either end get lower random heights than the middle bars.
     */
    boolean animate;
    int barCount;
    /**
     * colorIndex selects the entry of colorResIds that is used for the next frame.
     */
    int colorIndex = 0;
    int[] colorResIds = new int[]{R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10};
    int gap;
    int height;
    Paint paint;
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            MusicVisualizerCustom.this.postDelayed(this, 250);
            MusicVisualizerCustom.this.invalidate();
        }
    };
    Random random;
    int slotCount;
    int width;

    public MusicVisualizerCustom(Context context) {
        this(context, null);
    }

    public MusicVisualizerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyVisuaView);
        // Attribute index 0 of MyVisuaView, defaulting to true when the layout does not set it.
        this.animate = a.getBoolean(0, true);
        a.recycle();
        this.paint = new Paint();
        this.random = new Random();
        this.paint.setStyle(Paint.Style.FILL);
        // Nothing is posted here, so the view stays still until startAnimation or a VISIBLE window
        // change.
        removeCallbacks(this.refreshRunnable);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp, getResources().getDisplayMetrics());
    }

    public void stopAnimation() {
        removeCallbacks(this.refreshRunnable);
    }

    public void startAnimation() {
        removeCallbacks(this.refreshRunnable);
        post(this.refreshRunnable);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint color is replaced from the list on every frame.
        this.paint.setColor(getResources().getColor(this.colorResIds[this.colorIndex]));
        this.colorIndex++;
        // Wrapping at 10 matches the ten entries in colorResIds, so indexes stay 0–9.
        if (this.colorIndex >= 10) {
            this.colorIndex = 0;
        }
        // Any exception ends that frame's remaining bars. Examples are width/slotCount with
        // slotCount 0, and nextInt when a height under 4 px gives a bound of 0.
        try {
            // Bar i spans slot i-1 to slot i, plus gap*(i-2). Example: width 600 with 5 dp = 10 px
            // gives slotCount 60, so each slot is 10 px. With a gap of 2, bar 3 spans 22 to 32.
            int i = 2;
            while (i < this.barCount) {
                // With animate set, the bars near both ends are kept lower
                if (this.animate) {
                    // The tops use getHeight() minus a random amount. At height 200, bars 2–4 get
                    // getHeight()/4 = 50, so the top is 151–200. Bars 5–7 below use half, giving
                    // 101–200. The left-end tests run first, so on a short row they take
                    // precedence over the right-end tests.
                    if (i < 5) {
                        canvas.drawRect(dpToPx(((this.width / this.slotCount) * (i - 1)) + (this.gap * (i - 2))), dpToPx(getHeight() - this.random.nextInt(getHeight() / 4)), dpToPx(((this.width / this.slotCount) * i) + (this.gap * (i - 2))), dpToPx(this.height), this.paint);
                    } else if (i < 8) {
                        canvas.drawRect(dpToPx(((this.width / this.slotCount) * (i - 1)) + (this.gap * (i - 2))), dpToPx(getHeight() - this.random.nextInt(getHeight() / 2)), dpToPx(((this.width / this.slotCount) * i) + (this.gap * (i - 2))), dpToPx(this.height), this.paint);
                    } else if (i > this.barCount - 5) {
                        canvas.drawRect(dpToPx(((this.width / this.slotCount) * (i - 1)) + (this.gap * (i - 2))), dpToPx(getHeight() - this.random.nextInt(getHeight() / 4)), dpToPx(((this.width / this.slotCount) * i) + (this.gap * (i - 2))), dpToPx(this.height), this.paint);
                    } else if (i > this.barCount - 8) {
                        canvas.drawRect(dpToPx(((this.width / this.slotCount) * (i - 1)) + (this.gap * (i - 2))), dpToPx(getHeight() - this.random.nextInt(getHeight() / 2)), dpToPx(((this.width / this.slotCount) * i) + (this.gap * (i - 2))), dpToPx(this.height), this.paint);
                    } else {
                        // Middle bars use the full range; at height 200 the bound is 166, so the
                        // top is 0–165.
                        canvas.drawRect(dpToPx(((this.width / this.slotCount) * (i - 1)) + (this.gap * (i - 2))), dpToPx(this.random.nextInt((int) (getHeight() / 1.2f))), dpToPx(((this.width / this.slotCount) * i) + (this.gap * (i - 2))), dpToPx(this.height), this.paint);
                    }
                } else {
                    // Without animate, every bar uses the full getHeight()/1.2 range regardless of
                    // its position.
                    canvas.drawRect(dpToPx(((this.width / this.slotCount) * (i - 1)) + (this.gap * (i - 2))), dpToPx(this.random.nextInt((int) (getHeight() / 1.2f))), dpToPx(((this.width / this.slotCount) * i) + (this.gap * (i - 2))), dpToPx(this.height), this.paint);
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.height = dpToPx(h);
        this.width = dpToPx(w);
        // The gap is 1 dp converted to pixels and is added once per bar after the second, so it
        // shifts later bars further right.
        this.gap = DisplayUtils.dpToPx(getContext(), 1.0f);
        // slotCount is the number of 5 dp units across the width, so width/slotCount is roughly 5
        // dp per bar. barCount is the number of 6 dp units across the width. Both are 0 on a view
        // narrower than those units.
        this.slotCount = this.width / DisplayUtils.dpToPx(getContext(), 5.0f);
        this.barCount = this.width / DisplayUtils.dpToPx(getContext(), 6.0f);
    }

    /**
     * The loop restarts on VISIBLE and stops on GONE; INVISIBLE leaves it in its current state.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        switch (visibility) {
            case View.VISIBLE:
                removeCallbacks(this.refreshRunnable);
                post(this.refreshRunnable);
                return;
            case View.GONE:
                removeCallbacks(this.refreshRunnable);
                return;
            default:
                return;
        }
    }

    /**
     * onDraw sets the paint from colorResIds before drawing, so a color set here is overwritten at
     * the next frame.
     */
    public void setColor(int color) {
        this.paint.setColor(color);
        invalidate();
    }
}
