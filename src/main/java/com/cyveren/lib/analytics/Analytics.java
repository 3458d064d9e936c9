/*
 * Static entry point for app analytics. onEvent builds an AnalyticsBean stamped with the current
 * time and version name, and only beans of TYPE_YD_AD are stored, through AdAnalyticsRepository,
 * in the "2" subdirectory of ANALYTICS_PATH. onResume starts an upload through SendLogData at most
 * once every 30 seconds, using a timestamp kept in shared preferences. SendLogData collects the
 * stored data through onUpload and clears it through onDelete after a successful send.
 * ANALYTICS_PATH is static state set lazily by onResume or save; onUpload and onDelete build their
 * path from it without setting it, so they expect one of those to have run first.
 */
package com.cyveren.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipeframe.WebAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Analytics {

	/**
	 * The only event type that is stored, also used as the name of its storage subdirectory.
	 */
	public static final int TYPE_YD_AD = 2;
	private static String ANALYTICS_PATH;

	private static String ver = "";
	private static final String TIME_STAMP_KEY = "analytics_send_time_stamp";
	/**
	 * Minimum gap in milliseconds between two upload starts from onResume.
	 */
	private static final int PAST_TIME = 30000; // 30秒钟

	/**
	 * 跟Activity 的 onResume 对应
	 * 
	 * @param activity
	 */
	public static void onResume(Activity activity) {
		// The storage root is worked out lazily from the first resumed activity, or from the
		// first event's context when it comes earlier.
		if (Tools.isEmptyString(ANALYTICS_PATH)) {
			ANALYTICS_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + activity.getPackageName()
					+ "/ANALYTICS/";
		}

		// The time is stored as a string; when it is missing or cannot be parsed, lastTime stays 0
		// and an upload starts right away.
		String lastTimeStamp = SharePersistent.getInstance().getPerference(activity, TIME_STAMP_KEY);
		long lastTime = 0;
		long nowTime = System.currentTimeMillis();
		try {
			if (!Tools.isEmptyString(lastTimeStamp)) {
				lastTime = Long.parseLong(lastTimeStamp);
			}
		} catch (Exception e) {
		}
		Logger.e("now - lastTime : " + (nowTime - lastTime));
		// Example: last send at 100000 and now 125000 gives a gap of 25000, below 30000, so
		// nothing happens; at 130000 the gap reaches 30000 and an upload starts.
		if (lastTime == 0 || nowTime - lastTime >= PAST_TIME) {
			// The timestamp is saved before the upload runs, so a failed upload still waits the
			// full 30 seconds before the next attempt.
			SharePersistent.getInstance().savePerference(activity, TIME_STAMP_KEY, String.valueOf(nowTime));
			sendLog(activity.getApplicationContext());
		}
	}

	private static void sendLog(Context context) {
		SendLogData.getInstance().start(context);
	}

	/**
	 * 跟Activity 的 onPause 对应
	 * 
	 * @param activity
	 */
	public static void onPause(Activity activity) {
		
	}

	/**
	 * Local wall-clock time in the device's default locale, stored on every event.
	 */
	private static String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(new Date());
	}

	/**
	 * Analytics 统计所有新加的统计跟着这里
	 * 
	 * @param context
	 * @param type
	 *            统计的类型
	 * @param item_id
	 * @param data1
	 * @param data2
	 * @param data3
	 * @param data4
	 */
	public static void onEvent(final Context context, final int type, final int item_id, final int data1,
			final int data2, final int data3, final String data4) {
		try {
			AnalyticsBean bean = new AnalyticsBean();
			bean.type = type;
			bean.item_id = item_id;
			bean.time = getTime();
			bean.data1 = data1;
			bean.data2 = data2;
			bean.data3 = data3;
			bean.data4 = data4;
			bean.ver = WebAPI.versionName;
			// Exceptions from building or saving are logged here and never reach the caller.
			save(context, bean);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * 读取所有保存的广告统计并转成JSON数组
	 * 
	 * @param context
	 * @return 待上传的统计数据
	 */
	public static JSONArray onUpload(final Context context) {
		// Only ad statistics are collected; beans whose toJSON returns null are left out of the
		// array.
		ArrayList<AnalyticsBean> beans = new ArrayList<AnalyticsBean>();
		beans.addAll(getAdStat(context));
		final JSONArray log = new JSONArray();
		for (AnalyticsBean b : beans) {
			JSONObject jsonObject = b.toJSON();
			if (jsonObject != null) {
				log.put(jsonObject);
			}
		}
		return log;
	}

	/**
	 * 上传后删除数据
	 * 
	 * @param context
	 */
	public static void onDelete(final Context context) {

		// With ANALYTICS_PATH ending in "/ANALYTICS/" this gives ".../ANALYTICS//2/"; saveAdStat
		// and getAdStat build the same string, so all three use one directory.
		String AD_ANALYTICS_PATH = new StringBuilder(String.valueOf(ANALYTICS_PATH)).append("/").append(TYPE_YD_AD)
				.append("/").toString();

		AdAnalyticsRepository repository = new AdAnalyticsRepository(context, AD_ANALYTICS_PATH);
		repository.removeAll();

	}

	/**
	 * 统计的保存
	 * 
	 * @param context
	 * @param bean
	 */
	private static void save(final Context context, final AnalyticsBean bean) {
		if (Tools.isEmptyString(ANALYTICS_PATH)) {
			ANALYTICS_PATH = Environment.getExternalStorageDirectory() + "/cyveren/" + context.getPackageName()
					+ "/ANALYTICS/";
		}
		// Events of any other type are dropped without being stored.
		if (bean.type == TYPE_YD_AD) {
			saveAdStat(context, bean);
		}
	}

	/**
	 * 保存广告统计
	 * 
	 * @param context
	 * @param bean
	 */
	private static void saveAdStat(final Context context, final AnalyticsBean bean) {
		String AD_ANALYTICS_PATH = new StringBuilder(String.valueOf(ANALYTICS_PATH)).append("/").append(TYPE_YD_AD)
				.append("/").toString();
		AdAnalyticsRepository repository = new AdAnalyticsRepository(context, AD_ANALYTICS_PATH);
		repository.save(bean);
	}

	/**
	 * @param context
	 * @return 返回所有的广告统计数据
	 */
	private static ArrayList<AnalyticsBean> getAdStat(final Context context) {

		String AD_ANALYTICS_PATH = new StringBuilder(String.valueOf(ANALYTICS_PATH)).append("/").append(TYPE_YD_AD)
				.append("/").toString();

		AdAnalyticsRepository repository = new AdAnalyticsRepository(context, AD_ANALYTICS_PATH);
		return repository.getBeans(context);
	}
}
