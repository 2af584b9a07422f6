/*
 * Exposes an inner PagerAdapter to a ViewPager with its positions shifted by one. Outer position 0
 * shows the inner last page, outer count+1 shows inner page 0, and every other outer position p
 * shows inner page p-1; instantiateItem and destroyItem use the same mapping. Saving and restoring
 * state, update brackets and view matching are all passed through to the inner adapter.
 */
package com.wellavik.musicplayer.music.oppomp3.autoscrollviewpager;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps an adapter with one extra page at each end (a copy of the last and
 * of the first page) so that paging can loop.
 */
class LoopPagerAdapter extends PagerAdapter {

	private PagerAdapter adapter;

	LoopPagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public Parcelable saveState() {
		if (adapter != null) {
			return adapter.saveState();
		}
		return super.saveState();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 inner pages the outer count is 5, and outer positions 0 to 4 map to inner pages
		// 2, 0, 1, 2, 0.
		if (position == 0) {
			return adapter.instantiateItem(container, adapter.getCount() - 1);
		}
		else if (position == adapter.getCount() + 1) {
			return adapter.instantiateItem(container, 0);
		}
		return adapter.instantiateItem(container, position - 1);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (adapter != null) {
			adapter.restoreState(state, loader);
		}
		// The restored state goes to both the inner adapter and the superclass.
		super.restoreState(state, loader);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);
		if (adapter != null) {
			adapter.startUpdate(container);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Maps the outer position to the inner one as instantiateItem does.
		int count = adapter.getCount();
		adapter.destroyItem(container, position == 0 ? count - 1 : position == count + 1 ? 0 : position - 1, object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public int getCount() {
		if (adapter == null)
			return 0;
		// With zero or one inner page no edge copies are added, so the count stays 0 or 1.
		return adapter.getCount() > 1 ? adapter.getCount() + 2 : adapter.getCount();
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		if (adapter != null) {
			adapter.finishUpdate(container);
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles come from the PagerAdapter default rather than from the inner adapter.
		return super.getPageTitle(position);
	}
}
