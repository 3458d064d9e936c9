package com.cyveren.social.sinaweibo;

import android.app.Activity;
import android.os.Bundle;

import com.cyveren.baking.R;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Token;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import org.json.JSONObject;

/**
 * Sina Weibo sign-in and posting. The sign-in result reaches Weibo.authorizeCallBack through the
 * activity's onActivityResult.
 */
public class WeiboHelper {

	public interface RequestTokenListener {
		public void onCompleted();

		public void onFailed();
	}

	/**
	 * Signs in, reads the user into SinaWeibo and saves the token through it; then onCompleted, or
	 * onFailed, on the UI thread.
	 */
	public static void reqAccessToken(final Activity activity, final RequestTokenListener listener) {
		Weibo.getInstance().authorize(activity, activity.getString(R.string.sinaWeiboKey), new Weibo.AuthListener() {

			@Override
			public void onComplete(final Bundle values) {
				// showUser is called synchronously, so the whole sign-in finish runs on this
				// worker thread.
				new Thread() {
					@Override
					public void run() {
						try {
							Token token = new Token(values.getString("access_token"));
							// expires_in is in seconds. For example, "3600" gives now + 3,600,000
							// ms.
							token.setExpiresTime(System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000);
							// Set before the user lookup. Any failure below sets it back to null,
							// so no half-finished sign-in stays.
							SinaWeibo.setToken(token);
							JSONObject json = new JSONObject(Weibo.getInstance().showUser());
							UserMessage user = (UserMessage) ReflectionFactory.create(json, UserMessage.class);
							SinaWeibo.userId = user.id;
							SinaWeibo.userName = user.name;
							SinaWeibo.userNick = user.screen_name;
							SinaWeibo.gender = user.gender;
							SinaWeibo.location = user.location;
							SinaWeibo.avatarUrl = user.avatar_large;
							// Saved only after every user field has been filled.
							SinaWeibo.saveToken(activity);
						} catch (Exception e) {
							Logger.w(e);
							SinaWeibo.setToken(null);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onFailed();
								}
							});
							return;
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onCompleted();
							}
						});
					}
				}.start();
			}

			@Override
			public void onCancel() {
				// Cancelling ends in onFailed and stores nothing.
				listener.onFailed();
			}
		});
	}

	/**
	 * Posts a status; signs in first when there is no valid token. imagePath is the address of the
	 * picture, or null. The listener is called on a worker thread.
	 */
	public static void updateStatus(final Activity activity, final String text, final String imagePath,
			final AsyncWeiboRunner.RequestListener listener) {
		// With a valid stored token the post goes out at once. Otherwise the sign-in runs first
		// and the post follows only if it succeeds.
		if (SinaWeibo.isTokenCorrect(activity)) {
			silenceUpdateStatus(activity, text, imagePath, listener);
			return;
		}
		reqAccessToken(activity, new RequestTokenListener() {

			@Override
			public void onCompleted() {
				silenceUpdateStatus(activity, text, imagePath, listener);
			}

			@Override
			public void onFailed() {
				// This onError comes from reqAccessToken's onFailed, so it runs on the UI thread
				// when the sign-in failed after authorization.
				listener.onError(new WeiboException("授权失败"));
			}
		});
	}

	/**
	 * Posts a status with the current token and no UI. The listener is called on a worker thread.
	 */
	public static void silenceUpdateStatus(Activity activity, final String text, final String imagePath,
			final AsyncWeiboRunner.RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					// updateStatus runs synchronously on this worker thread, and the listener is
					// called on it too.
					listener.onComplete(Weibo.getInstance().updateStatus(text, imagePath));
				} catch (WeiboException e) {
					listener.onError(e);
				}
			}
		}.start();
	}
}
