/*
 * The view does nothing until setRecyclerView is called, because both touch and draw return early
 * without a list. Two paths write the shared proportion field (0 to 1). The list's scroll listener
 * writes it while no drag is active, and touches that start in the rightmost 32dp write it during
 * a drag. onDraw places the handle from that field. A drag also converts the proportion to an
 * adapter position, scrolls the list there, and keeps the label drawn in the bubble.
 */
package com.wellavik.musicplayer.music.mp3.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.wellavik.musicplayer.music.mp3.util.LabelProvider;

/**
 * Drag handle along the right edge of a RecyclerView. Dragging scrolls the list, and while dragging
 * a bubble shows the adapter's LabelProvider label for the row under the handle.
 */
public class FastScroller extends View {
    private RecyclerView recyclerView;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float proportion;
    private boolean dragging;
    private String label;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        handlePaint.setColor(Color.GRAY);
        bubblePaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(22 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // During a drag the touch owns the proportion. Ignoring scroll callbacks,
                // including those triggered by scrollToPosition itself, keeps the handle under the
                // finger.
                if (dragging) return;
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                // The range is the scrollable distance: a range of 2000 with an offset of 500
                // gives 0.25. A range of 0 or less (the content fits) pins the handle to the top
                // and avoids dividing by zero.
                proportion = range <= 0 ? 0 : (float) rv.computeVerticalScrollOffset() / range;
                invalidate();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch that starts left of the 32dp strip at the right edge is not consumed.
                if (event.getX() < getWidth() - 32 * density) return false;
                // There is no break here: ACTION_DOWN falls through to ACTION_MOVE so the first
                // touch already scrolls.
                dragging = true;
            case MotionEvent.ACTION_MOVE:
                proportion = Math.max(0, Math.min(1, event.getY() / getHeight()));
                int count = recyclerView.getAdapter().getItemCount();
                // With 100 items, a proportion of 0.5 gives position 50, and 1.0 gives 100, which
                // is clamped to 99. An empty adapter makes count - 1 equal -1, and Math.max raises
                // it to 0.
                int position = Math.max(0, Math.min(count - 1, (int) (proportion * count)));
                recyclerView.scrollToPosition(position);
                if (recyclerView.getAdapter() instanceof LabelProvider)
                    label = ((LabelProvider) recyclerView.getAdapter()).getLabel(position);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Clearing the label hides the bubble. The proportion stays where the drag left it
                // until the next scroll event.
                label = null;
                invalidate();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView == null) return;
        float handleHeight = 48 * density, handleWidth = 6 * density;
        // top runs from 0 to height minus 48dp, so at a proportion of 1 the handle's bottom meets
        // the view's bottom.
        float top = proportion * (getHeight() - handleHeight);
        canvas.drawRect(getWidth() - handleWidth, top, getWidth(), top + handleHeight, handlePaint);
        if (dragging && label != null) {
            // The bubble is centred vertically on the handle and placed to its left, four handle
            // widths plus one radius in from the right edge.
            float r = 28 * density, cx = getWidth() - 4 * handleWidth - r, cy = top + handleHeight / 2;
            canvas.drawCircle(cx, cy, r, bubblePaint);
            // ascent is negative, so subtracting half of ascent plus descent lowers the baseline
            // enough to centre the text on cy.
            canvas.drawText(label, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
