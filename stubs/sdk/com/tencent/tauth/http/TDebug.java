// Stand-in for the QZone SDK debug message helper.
package com.tencent.tauth.http;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class TDebug {

	public static void msg(String msg, Context context) {
		Log.d("TDebug", msg);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
