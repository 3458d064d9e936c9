/*
 * Touch handling follows a vertical drag that begins while the first row is at the top. It maps a
 * third of the finger's travel onto the header's top padding and moves through four states.
 * setState is the only place that changes the header's views and the state field, and it animates
 * the arrow between the pull and release states. The scroll listener installed in the constructor
 * records the first visible row, which onTouchEvent relies on.
 */
package com.cyveren.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.recipeframe.R;

/**
 * 下拉刷新的 ListView<br>
 * The pull header is the list's first header row, kept above the top by a negative padding. Pulling
 * it fully into view and letting go calls the OnRefreshListener; onRefreshComplete hides it again.
 * The list keeps its own scroll listener and passes scroll events on to the AutoLoadListScrollListener.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * DONE keeps the header hidden, PULL_TO_REFRESH shows part of it, RELEASE_TO_REFRESH means it
	 * is fully pulled, and REFRESHING holds it open.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/**
	 * The header moves by a third of the finger's travel.
	 */
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private View progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Measured once with unspecified specs. It sets both the hiding padding and the pull needed
	 * for release.
	 */
	private int headContentHeight;

	private int state = DONE;
	/**
	 * Written by the scroll listener; 0 means the header row is the first visible item.
	 */
	private int firstItemIndex;
	/**
	 * True while startY belongs to a drag that began with the list at its top.
	 */
	private boolean isRecored;
	private int startY;

	/**
	 * 只有设置了监听并且不在刷新中才能下拉
	 */
	private boolean isRefreshable;

	private OnRefreshListener refreshListener;
	private AutoLoadListScrollListener autoLoadListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		headView = LayoutInflater.from(context).inflate(R.layout.pull_refresh_list_view_head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Added with null data and not selectable, so the header cannot be clicked as a list item.
		addHeaderView(headView, null, false);
		// Applies DONE explicitly, even though state already starts as DONE, so the header starts
		// pushed up out of sight.
		setState(DONE);

		// Only this listener updates firstItemIndex. Calling setOnScrollListener on this list
		// would replace it, so other scroll handling must go through
		// setAutoLoadListScrollListener.
		super.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (autoLoadListener != null) {
					autoLoadListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				firstItemIndex = firstVisibleItem;
				if (autoLoadListener != null) {
					autoLoadListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		// Setting a listener turns pulling on.
		isRefreshable = true;
	}

	public void setAutoLoadListScrollListener(AutoLoadListScrollListener listener) {
		autoLoadListener = listener;
	}

	public void setRefreshable(boolean refreshable) {
		isRefreshable = refreshable;
	}

	/**
	 * 刷新完成，收起头部并记下更新时间
	 */
	public void onRefreshComplete() {
		setState(DONE);
		lastUpdatedTextView.setText("最近更新:" + DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag counts only if it starts with the first row showing.
				isRecored = firstItemIndex == 0;
				startY = (int) event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				// If a drag scrolls the list back to its top part-way through, the pull is
				// measured from that point.
				if (!isRecored && firstItemIndex == 0) {
					isRecored = true;
					startY = y;
				}
				if (isRecored && state != REFRESHING) {
					// For example, with a header height of 60, a 120 px move gives pull 40:
					// PULL_TO_REFRESH, padding -20, so 40 px of header shows. A 180 px move gives
					// pull 60: RELEASE_TO_REFRESH, padding 0.
					int pull = (y - startY) / RATIO;
					int newState = pull <= 0 ? DONE : pull >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					// setState runs only on a change, so the arrow animation is not restarted on
					// every move event.
					if (newState != state) {
						setState(newState);
					}
					// When pull is zero or less, the padding is left alone; the change to DONE has
					// already hidden the header.
					if (pull > 0) {
						headView.setPadding(0, pull - headContentHeight, 0, 0);
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Letting go while fully pulled starts a refresh, while a partial pull collapses.
				// DONE and REFRESHING stay as they are.
				if (state == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					// Pulling stays off until the caller has loaded and turns it on again.
					isRefreshable = false;
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else if (state == PULL_TO_REFRESH) {
					setState(DONE);
				}
				isRecored = false;
				break;
			}
		}
		// The event always reaches ListView, so normal scrolling keeps working during a pull.
		return super.onTouchEvent(event);
	}

	private void setState(int newState) {
		switch (newState) {
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextView.setText("下拉刷新");
			// The arrow swings back only when coming from the release state; arriving from DONE it
			// is not animated.
			if (state == RELEASE_TO_REFRESH) {
				rotateArrow(-180, 0);
			}
			break;

		case RELEASE_TO_REFRESH:
			rotateArrow(0, -180);
			tipsTextView.setText("松开刷新");
			break;

		case REFRESHING:
			// Zero padding shows the whole header while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			// Drops the rotation that fill-after left on the arrow.
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;

		// DONE, and any unknown value, hides the header by its full height and resets the views.
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
		// Assigned after the switch, so the cases above can compare against the previous state.
		state = newState;
	}

	private void rotateArrow(float from, float to) {
		RotateAnimation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(250);
		// Keeps the arrow at its end angle after the 250 ms turn.
		animation.setFillAfter(true);
		arrowImageView.startAnimation(animation);
	}
}
