package com.cyveren.baking;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.cyveren.lib.analytics.Analytics;

/**
 * 所有页面的基类<br>
 * Gives subclasses this activity as context, reports resume/pause to Analytics and releases the
 * page's data through free() when the page is destroyed.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * A field initializer, so it is set at construction and is already valid in onCreate of every
	 * subclass.
	 */
	protected Activity context = this;

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// free() runs after super.onDestroy(), so subclasses release their data once the activity
		// is already destroyed.
		free();
	}

	/**
	 * 释放页面数据，子类按需重写
	 */
	public void free() {
	}

	/**
	 * 退出应用
	 */
	protected void exitApp() {
		finish();
	}
}
