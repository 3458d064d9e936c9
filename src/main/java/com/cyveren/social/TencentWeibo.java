package com.cyveren.social;

import android.app.Activity;
import android.content.Intent;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.tencent.weibo.AuthView;
import com.tencent.weibo.WeiboAPI;

import org.json.JSONObject;

/**
 * Tencent Weibo through OAuth 2 (implicit grant). Each use makes a new instance, so the token,
 * openid and expiry time live in SharePersistent. Listeners are called on the UI thread.
 */
public class TencentWeibo {

	public interface TencentWeiboListener {
		public void onComplete(JSONObject result);

		public void onError();
	}

	public static final String APP_KEY = "YOUR_TENCENT_WEIBO_APP_KEY";

	/**
	 * oAuthCallBack only takes results with this code, so no other request code of the same
	 * activity may use this value.
	 */
	private static final int REQUEST_CODE = 18274;

	private static final String KEY_ACCESS_TOKEN = "tencent_weibo_access_token";
	private static final String KEY_OPEN_ID = "tencent_weibo_open_id";
	private static final String KEY_EXPIRES_TIME = "tencent_weibo_expires_time";

	private Activity activity;

	private String accessToken;

	private String openId;

	public TencentWeibo(Activity activity) {
		this.activity = activity;
		accessToken = SharePersistent.getInstance().getPerference(activity, KEY_ACCESS_TOKEN);
		openId = SharePersistent.getInstance().getPerference(activity, KEY_OPEN_ID);
	}

	public boolean hasOAuthed() {
		if (Tools.isEmptyString(accessToken) || Tools.isEmptyString(openId)) {
			return false;
		}
		try {
			// The expiry is stored as epoch milliseconds. A missing or unreadable value counts as
			// not signed in.
			return Long.parseLong(SharePersistent.getInstance().getPerference(activity, KEY_EXPIRES_TIME)) > System.currentTimeMillis();
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Forgets the token; getOpenId still names the account that was signed in.
	 */
	public void deleteToken() {
		// With accessToken null, hasOAuthed is false for this instance too, not just for later
		// ones.
		accessToken = null;
		SharePersistent.getInstance().deletePerference(activity, KEY_ACCESS_TOKEN);
		SharePersistent.getInstance().deletePerference(activity, KEY_OPEN_ID);
		SharePersistent.getInstance().deletePerference(activity, KEY_EXPIRES_TIME);
	}

	public String getOpenId() {
		return openId;
	}

	/**
	 * Opens the sign-in page for a result; the activity hands it to oAuthCallBack.
	 */
	public void getOAuthV2ImplicitGrant() {
		Intent intent = new Intent(activity, AuthView.class);
		intent.putExtra("client_id", APP_KEY);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Gets every activity result and ignores those of other request codes. Its own: stores the
	 * token, openid and expiry time and calls onComplete, or onError when sign-in failed or was
	 * cancelled.
	 */
	public void oAuthCallBack(int requestCode, int resultCode, Intent data, TencentWeiboListener listener) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		// data can be null, for instance on a cancelled result. Both values then count as missing
		// and the call ends in onError.
		String token = data == null ? null : data.getStringExtra("access_token");
		String id = data == null ? null : data.getStringExtra("openid");
		if (resultCode != Activity.RESULT_OK || Tools.isEmptyString(token) || Tools.isEmptyString(id)) {
			listener.onError();
			return;
		}
		JSONObject result = new JSONObject();
		try {
			// expires_in is in seconds. A missing or non-numeric value throws here, before any
			// field or preference is written, so the previous sign-in stays as it was.
			long expiresIn = Long.parseLong(data.getStringExtra("expires_in"));
			result.put("access_token", token);
			result.put("openid", id);
			result.put("expires_in", expiresIn);
			accessToken = token;
			openId = id;
			SharePersistent.getInstance().savePerference(activity, KEY_ACCESS_TOKEN, token);
			SharePersistent.getInstance().savePerference(activity, KEY_OPEN_ID, id);
			// Stored as an absolute time. For example, expires_in 7200 saved at time t gives t +
			// 7,200,000 ms, which hasOAuthed compares with the clock.
			SharePersistent.getInstance().savePerference(activity, KEY_EXPIRES_TIME, String.valueOf(System.currentTimeMillis() + expiresIn * 1000));
		} catch (Exception e) {
			Logger.w(e);
			listener.onError();
			return;
		}
		listener.onComplete(result);
	}

	/**
	 * onComplete gets the answer, whose "data" object holds openid, name, nick and the like.
	 */
	public void getUserInfo(TencentWeiboListener listener) {
		request(new Request() {
			@Override
			String call() {
				// accessToken and openId are read when the worker thread runs, not when
				// getUserInfo is called.
				return WeiboAPI.userInfo(APP_KEY, accessToken, openId);
			}
		}, listener);
	}

	/**
	 * Posts a message; imagePath is the address of its picture, or null.
	 */
	public void sendMsg(final String text, final String imagePath, TencentWeiboListener listener) {
		request(new Request() {
			@Override
			String call() {
				return WeiboAPI.addTweet(APP_KEY, accessToken, openId, text, imagePath);
			}
		}, listener);
	}

	private abstract static class Request {
		abstract String call();
	}

	/**
	 * Runs the call on a worker thread and gives its answer to the listener on the UI thread: onComplete
	 * when "ret" is 0, otherwise onError.
	 */
	private void request(final Request request, final TencentWeiboListener listener) {
		new Thread() {
			@Override
			public void run() {
				JSONObject answer = null;
				try {
					answer = new JSONObject(request.call());
					// A missing "ret" reads as -1, so that answer goes to onError. A body that is
					// not JSON ends in the catch and does the same.
					if (answer.optInt("ret", -1) != 0) {
						Logger.e("tencent weibo: " + answer);
						answer = null;
					}
				} catch (Exception e) {
					Logger.w(e);
				}
				final JSONObject result = answer;
				// Whatever happened on the worker, the listener gets its single call on the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onComplete(result);
						} else {
							listener.onError();
						}
					}
				});
			}
		}.start();
	}
}
