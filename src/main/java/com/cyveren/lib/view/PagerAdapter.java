package com.cyveren.lib.view;

/**
 * View-based pager adapter that also gives the gap between pages and how much of the neighbouring
 * pages stays visible, both in dip; ViewPager applies them when the adapter is set.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {

	/**
	 * Read when the adapter is set; a changed value takes effect only on the next setAdapter.
	 */
	public abstract int getChildrenSpace();

	public abstract int getShowChildEdgeWidth();
}
