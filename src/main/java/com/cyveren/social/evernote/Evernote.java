/*
 * Keeps an Evernote sign-in in SharePersistent and turns recipes into notes. startAuth runs
 * NoteClient.authorize; on success it saves the token and expiry and sets authComplete before
 * calling the listener. shareRecipeNote checks isAuth first; without a sign-in it starts one and
 * calls itself again only once authComplete is true. With a token it reads the optional picture
 * and creates the note on a worker thread, then shows the outcome as a toast on the UI thread.
 * bulidContent builds the plain-text body from a recipe's fields.
 */
package com.cyveren.social.evernote;

import android.app.Activity;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.bean.RecipeList;
import com.evernote.client.NoteClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Saving recipes as Evernote notes. The token and its expiry time live in SharePersistent, so any
 * instance sees the sign-in.
 */
public class Evernote {

	public static final String CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";

	private static final String KEY_TOKEN = "evernote_token";
	private static final String KEY_EXPIRES_TIME = "evernote_expires_time";

	private Activity activity;

	/**
	 * Reset to false by every startAuth and set to true only in onAuthorized; the retry listener
	 * in shareRecipeNote reads it.
	 */
	private boolean authComplete;

	public Evernote(Activity activity) {
		this.activity = activity;
	}

	public boolean isAuth() {
		if (Tools.isEmptyString(SharePersistent.getInstance().getPerference(activity, KEY_TOKEN))) {
			return false;
		}
		try {
			// The expiry is stored as absolute milliseconds. A missing or unparsable value counts
			// as signed out; for example, an expiry of 1000 checked at time 2000 gives false.
			return Long.parseLong(SharePersistent.getInstance().getPerference(activity, KEY_EXPIRES_TIME)) > System.currentTimeMillis();
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Forgets the sign-in on this device only.
	 */
	public void cancelAuth() {
		SharePersistent.getInstance().deletePerference(activity, KEY_TOKEN);
		SharePersistent.getInstance().deletePerference(activity, KEY_EXPIRES_TIME);
	}

	public void startAuth(final EvernoteRequestListener listener) {
		// Cleared first, so isAuthcomplete reports only on this sign-in.
		authComplete = false;
		NoteClient.authorize(activity, CONSUMER_KEY, new NoteClient.AuthCallback() {

			@Override
			public void onAuthorized(String token, long expiresTime) {
				SharePersistent.getInstance().savePerference(activity, KEY_TOKEN, token);
				SharePersistent.getInstance().savePerference(activity, KEY_EXPIRES_TIME, String.valueOf(expiresTime));
				// Set before completed() runs, so a listener that checks authComplete sees the
				// success.
				authComplete = true;
				listener.completed();
			}

			@Override
			public void onCancelled() {
				// authComplete stays false, so a completed() handler that checks it will not go
				// on.
				listener.failed();
				listener.completed();
			}
		});
	}

	/**
	 * Whether the sign-in that just ended succeeded
	 */
	public boolean isAuthcomplete() {
		return authComplete;
	}

	/**
	 * Saves a note in the background; filePath is the local picture or "". Signs in first when
	 * there is no sign-in yet.
	 */
	public void shareRecipeNote(final String filePath, final String title, final String content) {
		if (!isAuth()) {
			startAuth(new EvernoteRequestListener() {

				private static final long serialVersionUID = -2312508270683531436L;

				@Override
				public void failed() {
				}

				@Override
				public void completed() {
					// On success the retried call finds the token that was just saved and goes
					// straight to the upload.
					if (authComplete) {
						shareRecipeNote(filePath, title, content);
					}
				}
			});
			return;
		}
		// Read on the calling thread before the worker starts; the worker uses only this copy.
		final String token = SharePersistent.getInstance().getPerference(activity, KEY_TOKEN);
		new Thread() {
			@Override
			public void run() {
				boolean success = false;
				try {
					// readFile gives null for an empty path, so the note is created without a
					// picture.
					NoteClient.createNote(token, title, content, readFile(filePath));
					success = true;
				} catch (IOException e) {
					Logger.w(e);
				}
				// Copied into a final local so the UI-thread Runnable can read it.
				final boolean shared = success;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, shared ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}

	private static byte[] readFile(String filePath) throws IOException {
		if (Tools.isEmptyString(filePath)) {
			return null;
		}
		InputStream in = new FileInputStream(filePath);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Copies in 4096-byte chunks until read returns -1, collecting the whole file in memory.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * The note body: story, ingredients, steps, tips and the recipe's page.
	 */
	public static String bulidContent(RecipeList.Recipe recipe) {
		StringBuilder sb = new StringBuilder();
		// Each section is added only when it has text, and the story is followed by a blank line.
		if (!Tools.isEmptyString(recipe.cookstory)) {
			sb.append(recipe.cookstory.trim()).append("\n\n");
		}
		String major = recipe.getMajorToString().trim();
		if (major.length() > 0) {
			sb.append("主料：").append(major).append("\n");
		}
		String minor = recipe.getMinorToString().trim();
		if (minor.length() > 0) {
			sb.append("辅料：").append(minor).append("\n");
		}
		// n counts only steps that have text, so empty steps leave no gap in the numbering. For
		// example, steps "", "Mix", "Bake" give "1. Mix" and "2. Bake". The heading is written
		// just before the first step that has text.
		int n = 0;
		for (RecipeList.RecipeStep step : recipe.steps) {
			if (!Tools.isEmptyString(step.content)) {
				if (n == 0) {
					sb.append("\n制作步骤：\n");
				}
				sb.append(++n).append(". ").append(step.content.trim()).append("\n");
			}
		}
		if (!Tools.isEmptyString(recipe.tips)) {
			sb.append("\n小贴士：").append(recipe.tips.trim()).append("\n");
		}
		sb.append("\nhttp://www.recipesite.example/cookbook/").append(recipe.cook_id).append(".html");
		// The final trim removes the leading line break when the body starts with the steps or
		// tips section.
		return sb.toString().trim();
	}
}
