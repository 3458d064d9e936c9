/*
 * A footer view that shows exactly one of three child panels at a time: a tappable "more items"
 * row, a progress row or a no-data row. Each show method makes one panel visible, hides the other
 * two and records the matching state constant. The message overloads also fill that panel's text.
 * Taps on the more-items row go to the registered NetWorkViewClickListener.
 */
package com.cyveren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveren.recipeframe.R;

public class NetWorkView extends LinearLayout {

	public static final int STATE_MORE_ITEMS = 0;
	public static final int STATE_PROGRESS = STATE_MORE_ITEMS + 1;
	public static final int STATE_NO_DATA = STATE_PROGRESS + 1;

	private int state = STATE_MORE_ITEMS;

	private View moreItemView;
	private View progressView;
	private View noDataView;

	private NetWorkViewClickListener listener;

	public void setNetWorkViewClickListener(NetWorkViewClickListener listener) {
		this.listener = listener;
	}

	public NetWorkView(Context context) {
		super(context);
	}

	public NetWorkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface NetWorkViewClickListener {
		public void onClick(View v);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		moreItemView = findViewById(R.id.more_items);
		moreItemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is optional; with none set, a tap on the row does nothing.
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});

		progressView = findViewById(R.id.progress);
		// An empty listener still makes the panel clickable, so taps on the progress and no-data
		// panels are consumed here and do not reach views underneath.
		progressView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		noDataView = findViewById(R.id.no_data);
		noDataView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	public void showProgress() {
		state = STATE_PROGRESS;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(VISIBLE);
		noDataView.setVisibility(GONE);
	}

	public void showMoreItem() {
		state = STATE_MORE_ITEMS;
		moreItemView.setVisibility(VISIBLE);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(GONE);
	}

	/**
	 * Only the message overloads touch text views; the no-argument versions keep whatever text was
	 * set last.
	 */
	public void showMoreItem(String msg) {
		state = STATE_MORE_ITEMS;
		moreItemView.setVisibility(VISIBLE);
		TextView tx = (TextView) moreItemView.findViewById(R.id.more_items_text);
		tx.setText(msg);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(GONE);
	}

	public void showProgress(String msg){
		state = STATE_PROGRESS;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(VISIBLE);
		noDataView.setVisibility(GONE); 
		TextView tx = (TextView)progressView.findViewById(R.id.progress_message);
		tx.setText(msg);
	}
	
	public void showNoData(String msg) {
		state = STATE_NO_DATA;
		moreItemView.setVisibility(GONE);
		progressView.setVisibility(GONE);
		noDataView.setVisibility(VISIBLE);
		TextView tx = (TextView)noDataView.findViewById(R.id.no_data_text);
		tx.setText(msg);
	}
}
