// Stand-in for the Sina Weibo sign-in screen: returns access_token, expires_in and uid as its result.
package com.weibo.net;

import android.content.Intent;

import com.cyveren.stub.sdk.StubService;
import com.cyveren.stub.sdk.StubSignInActivity;

public class AuthView extends StubSignInActivity {

	@Override
	protected void onSignedIn(String account) {
		Intent data = new Intent();
		data.putExtra("access_token", StubService.issueToken(Weibo.SERVICE, account));
		data.putExtra("expires_in", String.valueOf(StubService.TOKEN_LIFETIME));
		data.putExtra("uid", StubService.openId(Weibo.SERVICE, account));
		setResult(RESULT_OK, data);
	}

	@Override
	protected void onCancelled() {
		setResult(RESULT_CANCELED);
	}
}
