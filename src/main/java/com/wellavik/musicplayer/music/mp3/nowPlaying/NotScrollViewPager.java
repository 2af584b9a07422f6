/*
 * A ViewPager whose swipe paging can be switched off. While the flag is false, both touch hooks
 * return false before ViewPager sees the event, so drags neither steal events from child views nor
 * move pages.
 */
package com.wellavik.musicplayer.music.mp3.nowPlaying;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NotScrollViewPager extends ViewPager {
    // true if we can scroll (and thus swipe) false otherwise
    private boolean pagingEnabled=true;

    public NotScrollViewPager(Context context) {
        super(context);

    }

    public NotScrollViewPager(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    /**
     * The new value applies from the next touch event, since both hooks read the field on each
     * call.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled=pagingEnabled;
    }
}
