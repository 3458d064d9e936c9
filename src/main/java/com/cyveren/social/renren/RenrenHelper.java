/*
 * Loads the Renren API key, numeric app id and secret from the application's manifest meta-data
 * into public static fields. Other code reads these fields, for example the RenrenOAuthObject
 * constructor, so setConfig must run first. If the package lookup fails or the meta-data bundle is
 * absent, it returns without touching the fields, and they keep their earlier values.
 */
package com.cyveren.social.renren;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyveren.lib.util.Logger;

public class RenrenHelper {
	public static String API_KEY = "";
	public static String API_ID = "";
	public static String API_SECRET = "";

	public static void setConfig(Context context) {
		try {
			Logger.e("context : " + context.getPackageName());
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			RenrenHelper.API_KEY = bundle.getString("renren_key");
			// Bundle.getInt returns 0 for a missing entry, so API_ID becomes "0" rather than null.
			RenrenHelper.API_ID = bundle.getInt("renren_id") + "";
			RenrenHelper.API_SECRET = bundle.getString("renren_secret");

			Logger.e("-------- API_KEY : " + API_KEY);
			Logger.e("-------- API_ID : " + API_ID);
			return;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		} catch (NullPointerException ex) {
			return;
		}
	}
}
