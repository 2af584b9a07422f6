/*
 * Builds a horizontal RecyclerView that keeps one item centred. A LinearLayoutManager lays the
 * items out, a LinearSnapHelper snaps to the child nearest the centre, and an item decoration pads
 * both ends so the first and last items can be centred too. The scroll listener notifies
 * ScrollStateChangeListeners on drag start and stop, and OnItemChangedListeners when scrolling
 * stops on a new item. currentItem is the shared state kept in step by that listener, onLayout and
 * scrollToPosition, and after each scroll and layout an optional transformer receives every
 * child's offset from the centre, clamped to -1..1.
 */
package com.wellavik.musicplayer.ss.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.wellavik.musicplayer.ss.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip that snaps its items to the centre and reports the centred item.
 */
public class DiscreteScrollView extends RecyclerView {
    private final List<ScrollStateChangeListener> scrollStateListeners = new ArrayList<>();
    private final List<OnItemChangedListener> itemChangedListeners = new ArrayList<>();
    private final LinearSnapHelper snapHelper = new LinearSnapHelper() {
        // the end items' edge room is decoration, so snap on the items' own bounds, not the decorated ones
        @Override
        public View findSnapView(LayoutManager layoutManager) {
            View snap = null;
            // Picks the child whose midpoint lies nearest the view's midpoint; returns null when
            // no children are attached.
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View child = layoutManager.getChildAt(i);
                if (snap == null || Math.abs(distanceToCenter(child)) < Math.abs(distanceToCenter(snap))) snap = child;
            }
            return snap;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(@NonNull LayoutManager layoutManager, @NonNull View targetView) {
            // Only x is set because the strip scrolls horizontally; a positive value means the
            // item sits right of centre.
            return new int[]{distanceToCenter(targetView), 0};
        }
    };
    private DiscreteScrollItemTransformer itemTransformer;
    private boolean slideOnFling = true;
    /**
     * Velocity in pixels per second at or above which a fling is dropped when slideOnFling is
     * false.
     */
    private int slideOnFlingThreshold = 2100;
    /**
     * Adapter position of the centred item; starts at 0.
     */
    private int currentItem;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        snapHelper.attachToRecyclerView(this);
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                // room before the first and after the last item, so that they too can stand in the centre
                int position = parent.getChildAdapterPosition(view);
                // Measured unconstrained because offsets are asked for before the child is
                // measured for layout, when its width may not be known yet.
                view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                // Example: a 1080 px parent and a 300 px item give 390 px before the first item,
                // so its midpoint lands at 390 + 150 = 540; the value is clamped to 0 for items
                // wider than the parent.
                int edge = Math.max(0, (parent.getWidth() - view.getMeasuredWidth()) / 2);
                outRect.set(position == 0 ? edge : 0, 0, position == state.getItemCount() - 1 ? edge : 0, 0);
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int state) {
                // The centred child is found from the current layout. DRAGGING and IDLE map to
                // start and end, while SETTLING reports nothing.
                View center = snapHelper.findSnapView(getLayoutManager());
                ViewHolder holder = center == null ? null : getChildViewHolder(center);
                int position = holder == null ? NO_POSITION : holder.getAdapterPosition();
                for (ScrollStateChangeListener l : scrollStateListeners) {
                    if (state == SCROLL_STATE_DRAGGING) l.onScrollStart(holder, position);
                    else if (state == SCROLL_STATE_IDLE) l.onScrollEnd(holder, position);
                }
                // Only a settled scroll onto a different position counts as a change, so settling
                // again on the same item does not notify a second time.
                if (state == SCROLL_STATE_IDLE && position != NO_POSITION && position != currentItem) {
                    currentItem = position;
                    notifyItemChanged(holder, position);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                applyTransformer();
                for (ScrollStateChangeListener l : scrollStateListeners) {
                    // Passes the horizontal pixel delta as scrollPosition and currentItem as both
                    // positions; the holder arguments are null.
                    l.onScroll(dx, currentItem, currentItem, null, null);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The edge padding depends on the parent's width, so it must be recomputed when the width
        // changes.
        invalidateItemDecorations();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-centres the current item after each layout, for example after scrollToPosition, which
        // only brings the item into view. This is skipped while a scroll is running so it does not
        // fight a drag or fling.
        View current = getLayoutManager().findViewByPosition(currentItem);
        if (current != null && getScrollState() == SCROLL_STATE_IDLE) {
            scrollBy((current.getLeft() + current.getRight() - getWidth()) / 2, 0);
        }
        applyTransformer();
    }

    private int distanceToCenter(View child) {
        // Example: width 1080 and a child spanning 100..400 give (500 - 1080) / 2 = -290, that is
        // 290 px left of centre.
        return (child.getLeft() + child.getRight() - getWidth()) / 2;
    }

    private void applyTransformer() {
        if (itemTransformer == null) return;
        float center = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Offset is measured in item widths. Example: centre 540 and a 300 px child spanning
            // 600..900 give (750 - 540) / 300 = 0.7; Math.max guards against a zero width.
            float offset = ((child.getLeft() + child.getRight()) / 2f - center) / Math.max(1, child.getWidth());
            itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, offset)));
        }
    }

    private void notifyItemChanged(ViewHolder holder, int position) {
        for (OnItemChangedListener l : itemChangedListeners) {
            l.onCurrentItemChanged(holder, position);
        }
    }

    @Override
    public void scrollToPosition(int position) {
        // Stored first so that the onLayout that follows centres this item.
        currentItem = position;
        super.scrollToPosition(position);
    }

    /** Scrolls until the item stands in the centre. */
    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Aligns midpoints instead of edges: the returned delta moves the view's centre
                // onto the box's centre.
                return (boxStart + boxEnd - viewStart - viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(scroller);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // With slideOnFling false, a fling at or above the threshold is dropped and returns false;
        // below it, or with slideOnFling true, the normal fling runs.
        return (slideOnFling || Math.abs(velocityX) < slideOnFlingThreshold) && super.fling(velocityX, velocityY);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setSlideOnFling(boolean slideOnFling) {
        this.slideOnFling = slideOnFling;
    }

    public void setSlideOnFlingThreshold(int threshold) {
        this.slideOnFlingThreshold = threshold;
    }

    public void setItemTransitionTimeMillis(int millis) {
        // the snap helper's smooth scroller sets the pace
    }

    public void setOverScrollEnabled(boolean enabled) {
        setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    public void setOffscreenItems(int items) {
        // Maps to the view cache size, the number of detached item views kept for reuse without
        // rebinding.
        setItemViewCacheSize(items);
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        this.itemTransformer = transformer;
    }

    public void addScrollStateChangeListener(ScrollStateChangeListener<?> listener) {
        scrollStateListeners.add(listener);
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        itemChangedListeners.add(listener);
    }

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(T currentItemHolder, int adapterPosition);

        void onScrollEnd(T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition, T currentHolder, T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }
}
