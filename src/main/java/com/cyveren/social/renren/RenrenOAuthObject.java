/*
 * Runs Renren sign-in on top of the shared OAuth base class. The authorize request asks for a
 * token in the redirect, and the redirect URL passed back in an Intent is parsed into an access
 * token. A secondary step then posts that token to exchange it for a session key, secret, user id
 * and absolute expiry time. These five values are written to shared preferences and reloaded when
 * the session is checked. REST calls such as users.getInfo are signed with an MD5 of the
 * name-sorted parameters followed by the session secret, so the secondary step must succeed before
 * any signed call.
 */
package com.cyveren.social.renren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.oauth20.AccessToken;
import com.cyveren.lib.oauth20.OAuth20Exception;
import com.cyveren.lib.oauth20.OAuthObject;
import com.cyveren.lib.oauth20.Utils;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.recipeframe.WebActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RenrenOAuthObject extends OAuthObject {
	/**
	 * Renren's sign-in host, set by the system property "renren.host"
	 */
	private final static String HOST = System.getProperty("renren.host", "https://graph.renren.com");

	/**
	 * renren Authorize URL
	 */
	public final static String AUTHORIZE_URL = HOST + "/oauth/authorize";

	/**
	 * 获取Session Key的地址
	 */
	private final static String SESSION_KEY_URL = HOST + "/renren_api/session_key";

	/**
	 * accessToken expiresIn key
	 */
	private static final String KEY_ACCESS_TOKEN_EXPIRESIN = "renren_access_token_expires";

	/**
	 * user id key
	 */
	private static final String KEY_ACCESS_TOKEN_UID = "renren_uid";

	/**
	 * session key
	 */
	private static final String KEY_ACCESS_SESSION_KEY = "renren_access_session_token";

	
	/**
	 * session secret key
	 */
	private static final String KEY_ACCESS_SESSION_SECRET = "renren_access_session_token_secret";
	
	/**
	 * Preference keys for the access token and the four session values, all written by saveToken
	 * and removed by clearSession.
	 */
	private static final String KEY_ACCESS_TOKEN = "renren_access_token";

	private String redirectUrl = "http://www.recipes.example";

	private String sessionKey;
	private String sessionSecret;
	private long userId;

	/**
	 * Absolute expiry in epoch milliseconds; it stays 0 until set, so isSessionKeyValid treats a
	 * fresh object as expired and tries restoreToken.
	 */
	private long expireTime;
	String RESTSERVER_URL = "http://api.renren.com/restserver.do";

	
	public RenrenOAuthObject(Context context) {
		// The key and secret are copied from RenrenHelper when the object is built, so
		// RenrenHelper.setConfig has to run before construction.
		super(RenrenHelper.API_KEY, RenrenHelper.API_SECRET);
		setAuthorize(AUTHORIZE_URL, redirectUrl);
		setChannel(WebActivity.OAUTH_RENREN);
	}

	/**
	 * Parse the Renren Access Token from the redirect URL returned by the
	 * authorization page
	 * 
	 * @param data
	 *            Intent
	 * @return true if parse is success, false otherwise
	 */
	public boolean parseOAuth(Context context, final Intent data) {

		// The redirect URL arrives as the "access_token_url" extra, and its query or fragment
		// pairs are parsed into a Bundle.
		String access_token_url = data.getStringExtra("access_token_url");

		Bundle b = Utils.parseUrl(access_token_url);
		boolean success = false;

		String error = b.getString("error");
		String error_code = b.getString("error_code");

		// Success only means neither error key is present; a missing access_token is not caught
		// here, and getSessionKey later rejects a null token.
		if (error == null && error_code == null) {

			String accessToken = b.getString("access_token");
			String expiresIn = b.getString("expires_in");

			this.accessToken = new AccessToken(accessToken);
			this.accessToken.setExpiresIn(expiresIn);

			Logger.e("Access Token Expires : " + this.accessToken.getExpiresIn());

			success = true;

		} else {

			success = false;

		}

		return success;
	}

	@Override
	public boolean onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
		// The passed context is unused by parseOAuth, so the inherited activity is handed over.
		boolean success = parseOAuth(activity, data);
		if (!success) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Always true, so every Renren sign-in goes on to onSecondaryAuthorize.
	 */
	public boolean needSecondaryAuthorize() {
		return true;
	}
	
	public void onSecondaryAuthorize(Context context){
		try {
			// The token is saved only after the session exchange succeeds. An OAuth20Exception
			// wipes stored values, but in-memory fields stay as they were. A JSON RuntimeException
			// from getSessionKey is not caught here.
			getSessionKey(context);
			saveToken(context);
		} catch (OAuth20Exception e) {
			e.printStackTrace();
			clearSession(context);
		}
	}
	
	public long getCurrentUid(){
		return userId;
	}

	/**
	 * 获取sessionkey
	 * 
	 * @throws OAuth20Exception
	 */
	private void getSessionKey(Context context) throws OAuth20Exception {
		if (this.accessToken == null || this.accessToken.getToken() == null) {
			throw new OAuth20Exception("accessToken is null");
		}

		Param param = new Param();
		param.append("oauth_token", this.accessToken.getToken());

		String sessionKeyResult = Utils.openUrl(SESSION_KEY_URL, "POST", param);
 
		try {
			JSONObject json = new JSONObject(sessionKeyResult);
			// The null fallback makes an absent "error" key read as success; any present error
			// turns the whole response into the exception message.
			String error = json.optString("error", null);
			if (error != null) {
				throw new OAuth20Exception(json.toString());
			}
			this.sessionKey = json.getJSONObject("renren_token").getString("session_key");
			this.sessionSecret = json.getJSONObject("renren_token").getString("session_secret");
			this.userId = json.getJSONObject("user").getLong("id");
			// The server reports seconds, converted here to milliseconds; expires_in 3600 adds
			// 3,600,000 ms to the current time to give expireTime.
			long expiresIn = json.getJSONObject("renren_token").getLong("expires_in") * 1000L;   //expiresIn是多久过期
			long current = System.currentTimeMillis();
			expireTime = current + expiresIn;   //expireTime为过期的时刻
		} catch (JSONException e) {
			e.printStackTrace();
			// Missing or mistyped fields become an unchecked exception, not OAuth20Exception.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	protected Param getAuthorizeParam() {
		Param parameters = new Param();

		parameters.append("client_id", this.getConsumerKey());
		parameters.append("response_type", "token");
		parameters.append("redirect_uri", this.getRedirectUrl());
		parameters.append("display", "mobile");

		// Joined with a space, the scope sent is "send_invitation publish_feed".
		String[] permissions = { "send_invitation", "publish_feed" };

		if (permissions != null && permissions.length > 0) {
			String scope = TextUtils.join(" ", permissions);
			parameters.append("scope", scope);
		}
		return parameters;
	}

	@Override
	public void saveToken(Context context) {
		// Without a token nothing is written; otherwise expireTime and userId are stored as
		// decimal strings for restoreToken to parse back.
		if (accessToken == null || accessToken.getToken() == null) {
			return;
		}
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN, accessToken.getToken());
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN_EXPIRESIN, expireTime + "");
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_TOKEN_UID, userId + "");
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_SESSION_KEY, sessionKey);
		SharePersistent.getInstance().savePerference(context, KEY_ACCESS_SESSION_SECRET, sessionSecret);
	}

	@Override
	public void restoreToken(Context context) {
		String token = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN);
		// An empty stored token wipes all five keys, so no session value outlives its token.
		if (token == null || token.equals("")) {
			clearSession(context);
			return;
		}
		accessToken = new AccessToken(token);
		// Long.parseLong throws NumberFormatException if the stored text is not a number;
		// saveToken writes these keys together with the token.
		expireTime = Long.parseLong(SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN_EXPIRESIN));
		userId = Long.parseLong(SharePersistent.getInstance().getPerference(context, KEY_ACCESS_TOKEN_UID));
		sessionKey = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_SESSION_KEY);
		sessionSecret = SharePersistent.getInstance().getPerference(context, KEY_ACCESS_SESSION_SECRET);
	}

	public boolean isSessionKeyValid(Context context) {
		// The in-memory values are checked first; if any is missing or expired, they are reloaded
		// from preferences and checked again.
		if (sessionKey == null || sessionSecret == null || System.currentTimeMillis() >= expireTime) {
			restoreToken(context);
			if (sessionKey == null || sessionSecret == null || System.currentTimeMillis() >= expireTime) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only stored preferences are deleted; the in-memory token and session fields keep their
	 * values.
	 */
	public void clearSession(Context context) {
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN);
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN_EXPIRESIN);
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_TOKEN_UID);
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_SESSION_KEY);
		SharePersistent.getInstance().deletePerference(context, KEY_ACCESS_SESSION_SECRET);
	}
	
	
	public String getUserInfo(Context context) throws OAuth20Exception
	{
		if (this.accessToken == null || this.accessToken.getToken() == null) {
			throw new OAuth20Exception("accessToken is null");
		}

		String result = "";
		try {
			Param param = new Param();
			param.append("method", "users.getInfo");
			param.append("access_token", this.accessToken.getToken());
			param.append("session_key", sessionKey);
			param.append("format", "json");
			// Signing must come after every other parameter is added, because the signature covers
			// all parameters present at that point.
			prepareParams(param);

			result = Utils.openUrl(context, RESTSERVER_URL, "POST", param, "", "", accessToken);
			Logger.e("result : " + result);

		} catch (OAuth20Exception e) {
			e.printStackTrace();
			throw e;
		}

		return result;
	}
	
    private void prepareParams(Param param) {

        param.append("api_key", RenrenHelper.API_KEY);
        param.append("v", "1.0");
        // call_id is the current time in milliseconds, so each request gets a different value and
        // a different signature.
        param.append("call_id", String.valueOf(System.currentTimeMillis()));
        param.append("xn_ss", "1");
        StringBuffer bStr = new StringBuffer();
        bStr.append(toAscString(param));
        // The secret goes after the sorted pairs, not among them, before the whole string is
        // hashed into "sig".
        bStr.append(sessionSecret);
        param.append("sig", RenrenOAuthObject.md5(bStr.toString()));
    }
    
	/**
	 * Sorts pairs by name with String.compareTo and joins them as key=value with no separator or
	 * URL encoding; {v=1.0, api_key=k} gives "api_key=kv=1.0".
	 */
	public String toAscString(Param params) {
		ArrayList<NameValuePair> codes = params.toList();
		Collections.sort(codes, new Comparator<NameValuePair>() {
			public int compare(NameValuePair object1, NameValuePair object2) {
				return object1.getName().compareTo(object2.getName());
			}
		});
		StringBuilder buffer = new StringBuilder();
		int N = codes.size();
		for (int i = 0; i < N; i++) {
			NameValuePair codeValue = codes.get(i);
			String key = codeValue.getName();
			String value = codeValue.getValue();
			buffer.append(key + "=" + value);
		}
		return buffer.toString();
	}
	
	public static String md5(String str) {
		String result = null;
		// Null or whitespace-only input returns null instead of a hash.
		if (str != null && str.trim().length() >= 1) {
			try {
				result = getMD5(str.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return result;
	}

	private static String getMD5(byte[] source) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(source);
			StringBuffer sb = new StringBuffer();
			for (byte b : messageDigest.digest()) {
				// Each digest byte becomes two lowercase hex digits, high nibble first; masking
				// drops the sign extension, so byte 0x0A gives "0a" and the result is always 32
				// characters.
				sb.append(Integer.toHexString((b & 0xf0) >>> 4));
				sb.append(Integer.toHexString(b & 0xf));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public int getRequestCode() {
		return 18273;
	} 
}
