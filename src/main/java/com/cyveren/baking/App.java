package com.cyveren.baking;

import android.app.Application;

import com.cyveren.lib.util.Logger;
import com.cyveren.social.renren.RenrenHelper;
import com.cyveren.webapi.CyverenWebAPI;

/**
 * 应用入口<br>
 * Keeps the process-wide instance and reads the manifest settings once at start.
 */
public class App extends Application {

	public static App app;

	/**
	 * 隐藏广播及升级提示
	 */
	public static boolean hideUpdateNotice = false;

	/**
	 * 隐藏"更多"里的应用推荐
	 */
	public static boolean hideOtherExchanges = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any setup call below, so App.app is already set while they run.
		app = this;
		// Logger first, so that the DEBUG flag from the manifest governs the lines printed after it.
		Logger.setConfig(this);
		RenrenHelper.setConfig(this);
		CyverenWebAPI.init(this);
	}
}
