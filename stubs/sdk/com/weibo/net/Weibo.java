// Stand-in for the Sina Weibo client: holds the access token, signs in through AuthView, returns the user, takes a status.
package com.weibo.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyveren.stub.sdk.StubService;

import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {

	public interface AuthListener {
		/** values holds access_token, expires_in (seconds) and uid. */
		public void onComplete(Bundle values);

		public void onCancel();
	}

	static final String SERVICE = "sina_weibo";

	private static final int REQUEST_CODE = 18301;

	private static Weibo instance;

	private Token accessToken;

	private AuthListener authListener;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public Token getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(Token token) {
		accessToken = token;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.getToken() != null && accessToken.getToken().length() > 0
				&& (accessToken.getExpiresTime() == 0 || accessToken.getExpiresTime() > System.currentTimeMillis());
	}

	/** Opens the sign-in screen for a result; the result must be handed to authorizeCallBack. */
	public void authorize(Activity activity, String appKey, AuthListener listener) {
		authListener = listener;
		Intent intent = new Intent(activity, AuthView.class);
		intent.putExtra("client_id", appKey);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/** Ignores results that are not its own sign-in's; returns whether it was. */
	public boolean authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		AuthListener listener = authListener;
		authListener = null;
		if (listener != null) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
				listener.onComplete(data.getExtras());
			} else {
				listener.onCancel();
			}
		}
		return true;
	}

	/** The user signed in with the current token, as JSON. */
	public String showUser() throws WeiboException {
		String account = account();
		JSONObject user = new JSONObject();
		try {
			user.put("id", StubService.openId(SERVICE, account));
			user.put("screen_name", account);
			user.put("name", account);
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
		return user.toString();
	}

	/** Posts a status (with the address of its picture, or null) for the signed-in user; answers the status as JSON. */
	public String updateStatus(String status, String picUrl) throws WeiboException {
		String account = account();
		JSONObject item = new JSONObject();
		try {
			item.put("text", status);
			item.put("original_pic", picUrl);
			item.put("user_id", StubService.openId(SERVICE, account));
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
		return StubService.take(SERVICE, item).toString();
	}

	private String account() throws WeiboException {
		String account = StubService.account(SERVICE, accessToken == null ? null : accessToken.getToken());
		if (account == null) {
			throw new WeiboException("access token is not valid");
		}
		return account;
	}
}
