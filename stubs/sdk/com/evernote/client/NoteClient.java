// Stand-in for the Evernote client: signs in through AuthView and takes notes for the account behind the token.
package com.evernote.client;

import android.app.Activity;
import android.content.Intent;

import com.cyveren.stub.sdk.StubService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteClient {

	public interface AuthCallback {
		/** expiresTime is in ms since the epoch. */
		public void onAuthorized(String token, long expiresTime);

		public void onCancelled();
	}

	static final String SERVICE = "evernote";

	private static AuthCallback pending;

	/** Opens the sign-in screen; the callback is kept in memory until the screen answers. */
	public static void authorize(Activity activity, String consumerKey, AuthCallback callback) {
		pending = callback;
		Intent intent = new Intent(activity, AuthView.class);
		intent.putExtra("consumer_key", consumerKey);
		activity.startActivity(intent);
	}

	static void answer(String token, long expiresTime) {
		AuthCallback callback = pending;
		pending = null;
		if (callback == null) {
			return;
		}
		if (token == null) {
			callback.onCancelled();
		} else {
			callback.onAuthorized(token, expiresTime);
		}
	}

	/**
	 * Takes a note (with the bytes of its picture, or null) for the signed-in account. Blocks like a
	 * network call and answers the id of the new note.
	 */
	public static String createNote(String token, String title, String content, byte[] image) throws IOException {
		String account = StubService.account(SERVICE, token);
		if (account == null) {
			throw new IOException("token is not valid");
		}
		JSONObject note = new JSONObject();
		try {
			note.put("owner", account);
			note.put("title", title);
			note.put("content", content);
			note.put("image_size", image == null ? 0 : image.length);
			return StubService.take(SERVICE, note).getString("id");
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}
}
