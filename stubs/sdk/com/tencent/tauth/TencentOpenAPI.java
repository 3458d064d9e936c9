// Stand-in for the QZone open API (openid, user info, share, picture upload), answering for the account behind the token.
package com.tencent.tauth;

import android.os.Bundle;

import com.cyveren.stub.sdk.StubService;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.bean.UserInfo;
import com.tencent.tauth.http.Callback;

import org.json.JSONObject;

/**
 * Each call answers on a worker thread, as a network call would. A token that is not valid, or an
 * openid that is not its account's, gets onFail.
 */
public class TencentOpenAPI {

	private static final int RET_INVALID_TOKEN = 1;

	public static void openid(final String accessToken, final Callback callback) {
		new Thread() {
			@Override
			public void run() {
				String account = StubService.account(TAuthView.SERVICE, accessToken);
				if (account == null) {
					callback.onFail(RET_INVALID_TOKEN, "access token is not valid");
				} else {
					callback.onSuccess(new OpenId(StubService.openId(TAuthView.SERVICE, account)));
				}
			}
		}.start();
	}

	public static void userInfo(final String accessToken, String appId, final String openId, final Callback callback) {
		new Thread() {
			@Override
			public void run() {
				String account = account(accessToken, openId, callback);
				if (account != null) {
					callback.onSuccess(new UserInfo(account));
				}
			}
		}.start();
	}

	public static void addShare(final String accessToken, String appId, final String openId, final Bundle params, final Callback callback) {
		new Thread() {
			@Override
			public void run() {
				if (account(accessToken, openId, callback) != null) {
					JSONObject share = new JSONObject();
					try {
						share.put("openid", openId);
						for (String key : new String[] { "title", "url", "comment", "summary", "images", "type" }) {
							share.put(key, params.getString(key));
						}
					} catch (Exception e) {
						callback.onFail(-1, e.getMessage());
						return;
					}
					callback.onSuccess(StubService.take(TAuthView.SERVICE, share));
				}
			}
		}.start();
	}

	public static void uploadPic(final String accessToken, String appId, final String openId, final Bundle params, final Callback callback) {
		new Thread() {
			@Override
			public void run() {
				if (account(accessToken, openId, callback) != null) {
					byte[] picture = params.getByteArray("picture");
					if (picture == null || picture.length == 0) {
						callback.onFail(-1, "no picture");
						return;
					}
					JSONObject photo = new JSONObject();
					try {
						photo.put("openid", openId);
						photo.put("title", params.getString("title"));
						photo.put("photodesc", params.getString("photodesc"));
						photo.put("x", params.getString("x"));
						photo.put("y", params.getString("y"));
						photo.put("size", picture.length);
					} catch (Exception e) {
						callback.onFail(-1, e.getMessage());
						return;
					}
					callback.onSuccess(StubService.take(TAuthView.SERVICE, photo));
				}
			}
		}.start();
	}

	/** The account behind the token when the openid is its own; otherwise reports onFail and gives null. */
	private static String account(String accessToken, String openId, Callback callback) {
		String account = StubService.account(TAuthView.SERVICE, accessToken);
		if (account == null || !StubService.openId(TAuthView.SERVICE, account).equals(openId)) {
			callback.onFail(RET_INVALID_TOKEN, "access token is not valid");
			return null;
		}
		return account;
	}
}
