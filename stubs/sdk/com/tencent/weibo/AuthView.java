// Stand-in for the Tencent Weibo sign-in screen: returns access_token, expires_in and openid as its result.
package com.tencent.weibo;

import android.content.Intent;

import com.cyveren.stub.sdk.StubService;
import com.cyveren.stub.sdk.StubSignInActivity;

public class AuthView extends StubSignInActivity {

	@Override
	protected void onSignedIn(String account) {
		Intent data = new Intent();
		data.putExtra("access_token", StubService.issueToken(WeiboAPI.SERVICE, account));
		data.putExtra("expires_in", String.valueOf(StubService.TOKEN_LIFETIME));
		data.putExtra("openid", StubService.openId(WeiboAPI.SERVICE, account));
		setResult(RESULT_OK, data);
	}

	@Override
	protected void onCancelled() {
		setResult(RESULT_CANCELED);
	}
}
