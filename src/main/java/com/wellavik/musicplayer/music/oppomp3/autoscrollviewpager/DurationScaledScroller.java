/*
 * A Scroller whose startScroll multiplies every requested duration by a settable scale (1.0 by
 * default), so a scale of 2.0 turns a 250 ms scroll into 500 ms.
 */
package com.wellavik.musicplayer.music.oppomp3.autoscrollviewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

class DurationScaledScroller extends Scroller {

	private double durationScale = 1d;

	DurationScaledScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public double getDurationScale() {
		return durationScale;
	}

	public void setDurationScale(double scale) {
		this.durationScale = scale;
	}

	/**
	 * Starts the scroll with its duration multiplied by the duration scale
	 */
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The cast truncates, so a duration of 100 at scale 0.333 becomes 33.
		super.startScroll(startX, startY, dx, dy, (int) (duration * durationScale));
	}
}
