/*
 * Draws three filled bars with random tops and redraws them every 250 ms for a simple animated
 * look. A self-reposting Runnable drives the redraws. The constructor starts the loop, and window
 * visibility restarts or stops it. onSizeChanged captures the size that onDraw uses, and setColor
 * recolors the bars.
 */
package com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;

import java.util.Random;

public class MusicVisualizer extends View {
    int height;
    Paint paint;
    Random random;
    int width;

    /**
     * The Runnable reposts itself before invalidating, so it repeats every 250 ms until
     * removeCallbacks takes it off the queue.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            MusicVisualizer.this.postDelayed(this, 250);
            MusicVisualizer.this.invalidate();
        }
    };

    public MusicVisualizer(Context context) {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.random = new Random();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(getResources().getColor(R.color.white));
        // Removing before posting keeps at most one pending copy of the Runnable, so redraws never
        // double up.
        removeCallbacks(this.refreshRunnable);
        post(this.refreshRunnable);
    }

    private int dpToPx(int dp) {
        // COMPLEX_UNIT_PX gives the value back unchanged, so every size here is in pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp, getResources().getDisplayMetrics());
    }

    /**
     * Each bar spans a fifth of the width, with the second and third shifted 5 and 10 px. For
     * example, width 500 gives 100–200, 205–305 and 310–410. Each top is random below
     * getHeight()/1.2; height 120 gives a top of 0–99 with the bottom at 120. nextInt needs that
     * bound to be at least 1, which means a height of 2 px or more.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(dpToPx(((this.width / 5) * 1) + 0), dpToPx(this.random.nextInt((int) (getHeight() / 1.2f))), dpToPx(((this.width / 5) * 2) + 0), dpToPx(this.height), this.paint);
        canvas.drawRect(dpToPx(((this.width / 5) * 2) + 5), dpToPx(this.random.nextInt((int) (getHeight() / 1.2f))), dpToPx(((this.width / 5) * 3) + 5), dpToPx(this.height), this.paint);
        canvas.drawRect(dpToPx(((this.width / 5) * 3) + 10), dpToPx(this.random.nextInt((int) (getHeight() / 1.2f))), dpToPx(((this.width / 5) * 4) + 10), dpToPx(this.height), this.paint);
    }


    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.height = dpToPx(h);
        this.width = dpToPx(w);
    }

    /**
     * VISIBLE restarts the loop and GONE stops it; INVISIBLE falls to default and leaves it
     * running.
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

    public void setColor(int color) {
        this.paint.setColor(color);
        invalidate();
    }
}
