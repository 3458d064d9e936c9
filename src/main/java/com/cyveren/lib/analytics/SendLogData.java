/*
 * Singleton that uploads stored analytics one batch at a time. start launches a background thread
 * only when no upload is running; the thread collects the stored events through
 * Analytics.onUpload, wraps them with client, device and channel fields, and sends the result
 * through WebAPI.getAnalytics. Stored data is cleared through Analytics.onDelete only after a
 * successful result. The working flag is reset on each way the thread can finish: empty log,
 * success, request failure or JSON error.
 */
package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendLogData {
	/**
	 * True from start until the upload ends or is abandoned; calls to start during that time do
	 * nothing.
	 */
	private boolean working;
	private static SendLogData instance;

	private SendLogData() {
	}

	/**
	 * Lazily created on first use; all callers share this one instance and its working flag.
	 */
	public static SendLogData getInstance() {
		if (instance == null) {
			instance = new SendLogData();
		}
		return instance;
	}

	public void start(final Context context) {
		if (!working) {
			working = true;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					final JSONArray log = Analytics.onUpload(context);

					// Nothing stored means no request is made, and the flag is cleared so the next
					// start can run.
					if (log.length() == 0) {
						working = false;
						return;
					}
					try {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("client", WebAPI.CLIENT_ID);
						jsonObject.put("imei", WebAPI.imei);
						jsonObject.put("mac", WebAPI.mac);
						jsonObject.put("channel", WebAPI.CHANNEL);
						jsonObject.put("device", WebAPI.MODULE);
						jsonObject.put("sdk", WebAPI.SDK);
						jsonObject.put("log", log);

						String sendJsonStr = jsonObject.toString();

						Protocol p = WebAPI.getAnalytics(context, sendJsonStr);

						p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
							@Override
							public void onResult(final Bean ret) {
								// The store is cleared only on success; after a failure it is kept
								// and sent again on the next start.
								Analytics.onDelete(context);
								working = false;
							}

							@Override
							public void onException(Exception e) {
								Logger.w(e);
								working = false;
							}
						});

					} catch (JSONException e) {
						Logger.w(e);
						working = false;
					}

				}
			});
			thread.start();
		}
	}

}
