package com.cyveren.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in the app's SharedPreferences; every change is written at once.
 */
public class SharePersistent {
	private static final String PREFERENCE_NAME = "share_persistent";
	private static SharePersistent instance;

	/**
	 * Holds no state; all data lives in the preferences file.
	 */
	public static synchronized SharePersistent getInstance() {
		if (instance == null) {
			instance = new SharePersistent();
		}
		return instance;
	}

	private SharedPreferences getPreferences(Context context) {
		// Opened by name, so every context of the app sees the same values.
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" when the key is missing, never null.
	 */
	public String getPerference(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	/**
	 * A null value removes the key.
	 */
	public void savePerference(Context context, String key, String value) {
		// commit blocks the calling thread until the write ends; its result is not checked.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public void deletePerference(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
}
