/*
 * Draws an animated wave of smooth curves whose points drift toward new random heights, redrawn
 * every 250 ms once start or resume posts the frame ticker. The constructor reads styled
 * attributes, then initWave sizes the point arrays. The first onDraw lays points evenly across the
 * canvas width, and later draws tween each point from fromY to toY over framesPerStep frames
 * before choosing fresh targets. Each frame also steps a ten-entry colour cycle shared by the
 * paint and the gradient passed to start. fadeOut makes each later target set deeper until the
 * view hides itself and stops the ticker.
 */
package com.wellavik.musicplayer.music.mp3.edge.model.visuaeffect.wave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.musicfree.musicplayeroppo.oppomp3.musicstyleoppo.R;
import com.wellavik.musicplayer.music.mp3.edge.utils.DisplayUtils;

import java.util.Random;

public class MusicVisualizerWave extends View {
    private float strokeWidth = 6;
    private float amplitude = 0.25f;
    private PointF[] points;
    private PointF[] controlPoints1;
    private PointF[] controlPoints2;
    private float[] fromY;
    private float[] toY;
    private int pointCount;
    private Path path;
    /**
     * Frames per tween, 4 minus the speed ordinal: SLOW 4, MEDIUM 3, FAST 2; at 250 ms per frame,
     * MEDIUM picks new targets every 750 ms.
     */
    private int framesPerStep;
    /**
     * Position within the current tween; 0 means new targets are chosen on the next draw.
     */
    private int frameIndex;
    private AnimationSpeed speed = AnimationSpeed.MEDIUM;
    private WaveGravity gravity = WaveGravity.BOTTOM;
    protected DrawStyle style = DrawStyle.FILL;
    private Paint paint;
    private boolean running = true;
    private boolean fadingOut = false;
    private boolean stopRequested = false;
    private int pendingIndex = -1;
    /**
     * Stays -1 until the first draw measures the canvas and places the points.
     */
    private float segmentWidth;
    private Random random;
    private Rect clipBounds;
    // Set by setColor, after which onDraw keeps that colour.
    private boolean customColor = false;

    public MusicVisualizerWave(Context context) {
        this(context, null);
    }

    public MusicVisualizerWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index from the BaseVisualizer styleable, and each keeps its
        // default when absent.
        TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BaseVisualizer, 0, 0);
        if (array != null && array.length() > 0) {
            try {
                amplitude = array.getFloat(1, 0.25f);
                strokeWidth = array.getDimension(6, 6f);
                maxHeight = array.getInteger(3, 40);

                String drawStyleValue = array.getString(5);
                // Any non-empty value other than outline, compared in lower case, means FILL;
                // gravity below works the same way with top, and speed is MEDIUM unless slow or
                // fast.
                if (drawStyleValue != null && !drawStyleValue.equals("")) {
                    if (drawStyleValue.toLowerCase().equals("outline"))
                        style = DrawStyle.OUTLINE;
                    else
                        style = DrawStyle.FILL;
                }

                String gravityValue = array.getString(2);
                if (gravityValue != null && !gravityValue.equals("")) {
                    gravity = gravityValue.toLowerCase().equals("top") ? WaveGravity.TOP : WaveGravity.BOTTOM;
                }

                String speedValue = array.getString(4);
                if (speedValue != null && !speedValue.equals("")) {
                    speed = AnimationSpeed.MEDIUM;
                    if (speedValue.toLowerCase().equals("slow"))
                        speed = AnimationSpeed.SLOW;
                    else if (speedValue.toLowerCase().equals("fast"))
                        speed = AnimationSpeed.FAST;
                }
            } finally {
                // Recycled in finally so the TypedArray is released even if a read throws.
                array.recycle();
            }
        }

        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style == DrawStyle.FILL ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(getContext().getResources().getColor(R.color.color41));

        initWave();
        removeCallbacks(frameTicker);
    }

    private int toPixels(int value) {
        // With COMPLEX_UNIT_PX, applyDimension returns the value as given, so this only truncates
        // to int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, getResources().getDisplayMetrics());
    }

    private void initWave() {
        // Example: the default amplitude 0.25 gives (int) 13.25 = 13 segments and 14 points; an
        // amplitude below about 0.057 falls to the minimum of 3.
        pointCount = (int) (amplitude * 53);
        if (pointCount < 3)
            pointCount = 3;

        segmentWidth = -1;
        frameIndex = 0;
        setAnimationSpeed(speed);

        random = new Random();
        clipBounds = new Rect();
        path = new Path();
        // Arrays hold pointCount + 1 entries so the last point lands pointCount segments from the
        // left edge.
        fromY = new float[pointCount + 1];
        toY = new float[pointCount + 1];
        points = new PointF[pointCount + 1];
        controlPoints1 = new PointF[pointCount + 1];
        controlPoints2 = new PointF[pointCount + 1];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF();
            controlPoints1[i] = new PointF();
            controlPoints2[i] = new PointF();
        }
    }


    /**
     * Only sets a flag; the ticker must keep running for the fade to deepen the wave on each new
     * tween step and finally hide the view.
     */
    public void fadeOut() {
        fadingOut = true;
        stopRequested = false;
    }

    /**
     * Stores the gradient that onDraw recolours; removing queued ticks before posting keeps a
     * single ticker chain alive.
     */
    public void start(GradientDrawable gradient) {
        this.gradient = gradient;
        removeCallbacks(frameTicker);
        fadingOut = false;
        setVisibility(View.VISIBLE);
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        post(frameTicker);
    }

    /**
     * Same as start, but keeps the gradient stored by an earlier start.
     */
    public void resume() {
        removeCallbacks(frameTicker);
        fadingOut = false;
        setVisibility(View.VISIBLE);
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        post(frameTicker);
    }

    private Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself before invalidating, so the chain continues every 250 ms until
            // removeCallbacks stops it.
            postDelayed(this, 250);
            invalidate();
        }
    };
    int[] colors = new int[]{R.color.color3, R.color.color4, R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10, R.color.color1, R.color.color2};
    int colorIndex = 0;
    int fadeStep = 1;

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Unless setColor gave one, the colour moves to the next of the 10 entries on every frame
        // and wraps back to the first.
        if (!customColor)
            paint.setColor(getContext().getResources().getColor(colors[colorIndex])); // color wave
        // Before start supplies a gradient, the field is null and this call throws; the catch lets
        // the wave still draw.
        try {
            gradient.setColors(new int[]{getContext().getResources().getColor(colors[colorIndex]), getContext().getResources().getColor(colors[colorIndex])});
        } catch (Exception e) {
            e.printStackTrace();
        }
        colorIndex++;
        if (colorIndex >= colors.length)
            colorIndex = 0;

        // First draw only: points rest on the clip's top or bottom per gravity, spaced by integer
        // division, e.g. width 1080 over 13 segments gives 83, so x = left, left+83, ...,
        // left+1079.
        if (segmentWidth == -1) {
            canvas.getClipBounds(clipBounds);
            segmentWidth = canvas.getWidth() / pointCount;
            for (int i = 0; i < points.length; i++) {
                float x = clipBounds.left + (i * segmentWidth);
                float y = (gravity == WaveGravity.TOP) ? clipBounds.top : clipBounds.bottom;
                fromY[i] = y;
                toY[i] = y;
                points[i].set(x, y);
            }
        }
        if (running) {
            path.rewind();

            // choose new segments (if we are at the beginning of an animation)
            if (frameIndex == 0) {
                // Read before the loop overwrites toY: the previous target of a random point other
                // than the last, which then becomes the last point's new target.
                float lastPointTarget = toY[random.nextInt(pointCount)];
                // Keeps the height at least 1 for the bound later passed to nextInt.
                int height = maxHeight <= 0 ? 1 : maxHeight;
                // On successive new steps fadeStep goes 2, 3, 4, scaling the depth 2x, 3x and 4x;
                // at 4 it resets to 1, hides the view and stops the ticker, though this draw still
                // completes.
                if (fadingOut) {
                    fadeStep++;
                    height = height * fadeStep;
                    if (fadeStep == 4) {
                        fadeStep = 1;
                        setVisibility(View.GONE);
                        removeCallbacks(frameTicker);
                    }
                }
                for (int i = 0; i < points.length; i++) {
                    // Targets are measured down from the clip top whatever the gravity, by a
                    // random offset below DisplayUtils.dpToPx of height.
                    int offset = random.nextInt(DisplayUtils.dpToPx(getContext(), height));
                    fromY[i] = toY[i];
                    toY[i] = clipBounds.top + offset;
                }
                toY[points.length - 1] = lastPointTarget;
            }

            frameIndex++;

            // tween points to their new targets
            for (int i = 0; i < points.length; i++) {
                // Linear tween: with framesPerStep 3 the points sit 1/3, 2/3 and then fully at toY
                // over three draws.
                points[i].y = fromY[i] + ((float) frameIndex / framesPerStep) * (toY[i] - fromY[i]);
            }

            // restart the tween once it has reached its targets
            if (frameIndex == framesPerStep)
                frameIndex = 0;

            // calculate control points
            for (int i = 1; i < points.length; i++) {
                // Both control points sit at the segment's mid x, one at the previous point's y
                // and one at this point's y, so each point has a level tangent and the curve turns
                // smoothly.
                controlPoints1[i].set((points[i].x + points[i - 1].x) / 2, points[i - 1].y);
                controlPoints2[i].set((points[i].x + points[i - 1].x) / 2, points[i].y);
            }

            // build the path
            path.moveTo(points[0].x, points[0].y);
            for (int i = 1; i < points.length; i++) {
                path.cubicTo(
                        controlPoints1[i].x, controlPoints1[i].y,
                        controlPoints2[i].x, controlPoints2[i].y,
                        points[i].x, points[i].y);
            }

            if (style == DrawStyle.FILL) {
                // Closing down the right and left edges to the clip bottom makes the fill cover
                // the area under the curve.
                path.lineTo(clipBounds.right, clipBounds.bottom);
                path.lineTo(clipBounds.left, clipBounds.bottom);
                path.close();
            }
            canvas.drawPath(path, paint);
        }
        super.onDraw(canvas);
    }

    int heightPx, widthPx;
    int oneDp;
    int barWidth;
    int gapWidth;
    GradientDrawable gradient;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        heightPx = toPixels(h);
        widthPx = toPixels(w);

        oneDp = DisplayUtils.dpToPx(getContext(), 1.0f);
        barWidth = widthPx / DisplayUtils.dpToPx(getContext(), 5.0f);
        gapWidth = widthPx / DisplayUtils.dpToPx(getContext(), 6.0f);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The ticker stops when the window is gone and restarts only through start or resume.
        if (visibility == View.GONE)
            removeCallbacks(frameTicker);
    }

    public void setAnimationSpeed(AnimationSpeed speed) {
        this.speed = speed;
        framesPerStep = 4 - this.speed.ordinal();
    }

    public void setColor(int color) {
        // Stops onDraw from cycling the paint colour; the gradient keeps cycling.
        customColor = true;
        paint.setColor(color);
        invalidate();
    }


    private int maxHeight;
}
