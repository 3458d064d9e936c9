// Stand-in for the QZone sign-in screen: answers with the com.tencent.auth.BROWSER broadcast QZone listens for.
package com.tencent.tauth;

import android.content.Intent;

import com.cyveren.stub.sdk.StubService;
import com.cyveren.stub.sdk.StubSignInActivity;

/**
 * Started with the extras client_id, scope, target and callback. The broadcast always carries
 * extras: access_token and expires_in (seconds) when granted, error and error_description when not.
 */
public class TAuthView extends StubSignInActivity {

	public static final String SERVICE = "qzone";

	private static final String ACTION = "com.tencent.auth.BROWSER";

	@Override
	protected void onSignedIn(String account) {
		Intent intent = new Intent(ACTION);
		intent.putExtra("access_token", StubService.issueToken(SERVICE, account));
		intent.putExtra("expires_in", String.valueOf(StubService.TOKEN_LIFETIME));
		send(intent);
	}

	@Override
	protected void onCancelled() {
		Intent intent = new Intent(ACTION);
		intent.putExtra("error", "access_denied");
		intent.putExtra("error_description", "用户取消了授权");
		send(intent);
	}

	private void send(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
