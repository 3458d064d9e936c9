package com.cyveren.widget;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * listview 滑动到底部自动加载的监听事件
 */
public abstract class AutoLoadListScrollListener implements OnScrollListener {
	/**
	 * Starts off, so nothing loads until setFlag(true) is called.
	 */
	private boolean flag_loadmore = false;

	/**
	 * The scroll state is ignored, and loading depends only on position.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads when the last row (the footer, where there is one) is visible. totalItemCount 0
		// means the list is not laid out yet.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			// onScroll repeats while the bottom shows, so request() fires on each call until the
			// flag is cleared.
			if (totalItemCount != 0 && flag_loadmore) {
				request();
			}
		}
	}

	/**
	 * Called to fetch the next page. It fires only while the flag is on.
	 */
	public abstract void request();

	/**
	 * Turn this off before a request starts and on again only when more pages may exist.
	 */
	public void setFlag(boolean loadMore) {
		flag_loadmore = loadMore;
	}
}
