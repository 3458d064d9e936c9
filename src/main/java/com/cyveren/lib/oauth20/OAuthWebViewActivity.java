package com.cyveren.lib.oauth20;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyveren.recipeframe.common.Keys;

/**
 * Shows the authorize page (extra Keys.WEB_VIEW_URL) in the subclass's WebView and watches it for
 * the redirect URL (the redirect_uri of that page). On the redirect it finishes with RESULT_OK and
 * the whole URL in the "access_token_url" extra. The subclass sets its layout in onCreate; the
 * WebView is taken once onCreate has returned.
 */
public abstract class OAuthWebViewActivity extends Activity {

	public static final String KEY_ACCESS_TOKEN_URL = "access_token_url";

	private String redirectUrl;

	private boolean redirected;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		String url = getIntent().getStringExtra(Keys.WEB_VIEW_URL);
		// The authorize URL must carry redirect_uri; without it redirectUrl is null and no page is
		// ever taken as the redirect.
		redirectUrl = Uri.parse(url).getQueryParameter("redirect_uri");
		WebView webView = getWebView();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect itself.
				return onRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Checked here too, since shouldOverrideUrlLoading is not called for every load,
				// e.g. the one started by loadUrl.
				if (onRedirect(url)) {
					view.stopLoading();
					return;
				}
				onShowProgress();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				onDismissProgress();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				onDismissProgress();
			}
		});
		webView.loadUrl(url);
	}

	/**
	 * Returns the redirect URL as the result; true when url is the redirect.
	 */
	private boolean onRedirect(String url) {
		// A prefix match, so the redirect URL followed by its query or #fragment still counts.
		if (redirectUrl == null || url == null || !url.startsWith(redirectUrl)) {
			return false;
		}
		// Both callbacks can see the same redirect; the flag makes setting the result and finish
		// run only once.
		if (!redirected) {
			redirected = true;
			onDismissProgress();
			Intent data = new Intent();
			data.putExtra(KEY_ACCESS_TOKEN_URL, url);
			setResult(RESULT_OK, data);
			finish();
		}
		return true;
	}

	/**
	 * A page starts loading.
	 */
	protected void onShowProgress() {
	}

	/**
	 * Loading ended, failed, or the redirect came.
	 */
	protected void onDismissProgress() {
	}

	protected abstract WebView getWebView();
}
