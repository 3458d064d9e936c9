package com.cyveren.lib.oauth20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyveren.lib.net.Param;
import com.cyveren.recipeframe.WebActivity;
import com.cyveren.recipeframe.common.Keys;

/**
 * One OAuth 2 sign-in (implicit grant): {@link #authorize(Activity)} opens the authorize page in
 * WebActivity for a result; the activity hands that result to onAuthorizeCallBack, which reads the
 * redirect URL from the "access_token_url" extra.
 */
public abstract class OAuthObject {

	protected AccessToken accessToken;

	/**
	 * The activity that started the sign-in, set by authorize
	 */
	protected Activity activity;

	private String consumerKey;
	private String consumerSecret;
	private String authorizeUrl;
	private String redirectUrl;
	/**
	 * Stays 0 until setChannel is called.
	 */
	private int channel;

	public OAuthObject(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/**
	 * Must be called before authorize; otherwise the page URL starts with "null?".
	 */
	protected void setAuthorize(String authorizeUrl, String redirectUrl) {
		this.authorizeUrl = authorizeUrl;
		this.redirectUrl = redirectUrl;
	}

	/**
	 * One of the WebActivity.OAUTH_ channels
	 */
	protected void setChannel(int channel) {
		this.channel = channel;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * Opens the authorize page (authorize URL with getAuthorizeParam as its query) for the result
	 * getRequestCode().
	 */
	public void authorize(Activity activity) {
		// Kept for subclasses; null until authorize is first called.
		this.activity = activity;
		Intent intent = new Intent(activity, WebActivity.class);
		// The "?" is always added, so authorizeUrl must carry no query of its own.
		intent.putExtra(Keys.WEB_VIEW_URL, authorizeUrl + "?" + getAuthorizeParam().toString());
		intent.putExtra(WebActivity.KEY_OAUTH_CHANNEL, channel);
		// The result comes back to this activity's onActivityResult under this request code.
		activity.startActivityForResult(intent, getRequestCode());
	}

	/**
	 * The query of the authorize URL: client_id, response_type, redirect_uri and the like
	 */
	protected abstract Param getAuthorizeParam();

	/**
	 * Reads the result of the authorize page; true when it holds a token.
	 */
	public abstract boolean onAuthorizeCallBack(int requestCode, int resultCode, Intent data);

	public abstract void saveToken(Context context);

	public abstract void restoreToken(Context context);

	public abstract int getRequestCode();
}
