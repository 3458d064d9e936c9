package com.cyveren.lib.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager whose pages are narrowed so that the edges of the neighbouring pages show beside the
 * current one, as the adapter asks.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The neighbouring pages lie in the padding, so they must not be clipped to it.
		setClipToPadding(false);
	}

	/**
	 * Each page is inset by edge + space on both sides; the negative margin then brings the next
	 * page within space of the current one, leaving edge of it in view.
	 */
	public void setAdapter(PagerAdapter adapter) {
		float density = getResources().getDisplayMetrics().density;
		// dip to pixels, rounded to nearest: 8 dip at density 1.5 gives 12 px.
		int space = (int) (adapter.getChildrenSpace() * density + 0.5f);
		int edge = (int) (adapter.getShowChildEdgeWidth() * density + 0.5f);
		setPadding(edge + space, getPaddingTop(), edge + space, getPaddingBottom());
		// For example edge 20 and space 12 give padding 32 on each side and a margin of -52.
		setPageMargin(-(space + 2 * edge));
		// Padding and margin are set before super.setAdapter so the first layout already uses
		// them.
		super.setAdapter(adapter);
	}
}
