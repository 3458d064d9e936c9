// Stand-in for the Evernote sign-in screen: hands the token to NoteClient's waiting callback.
package com.evernote.client;

import com.cyveren.stub.sdk.StubService;
import com.cyveren.stub.sdk.StubSignInActivity;

public class AuthView extends StubSignInActivity {

	@Override
	protected void onSignedIn(String account) {
		NoteClient.answer(StubService.issueToken(NoteClient.SERVICE, account),
				System.currentTimeMillis() + StubService.TOKEN_LIFETIME * 1000);
	}

	@Override
	protected void onCancelled() {
		NoteClient.answer(null, 0);
	}
}
