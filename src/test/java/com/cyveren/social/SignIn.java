package com.cyveren.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyveren.social.sinaweibo.SinaWeibo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives a stand-in sign-in screen as a user does, and forgets the social sign-ins that outlive a test (the Sina
 * token in Weibo, the QZone instance and its tokens).
 */
class SignIn {
	/** Starts the screen the intent names, types the account and presses "授权" (null: "取消"); returns the closed screen. */
	@SuppressWarnings("unchecked")
	static Activity grant(Intent intent, String account) throws Exception {
		// The screen's class comes from the intent, since each service starts its own sign-in
		// screen; setup() runs it up to resumed so its views exist.
		Activity screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		// The form is the screen's single content view: label, account field, "授权", "取消", in that
		// order.
		ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(1)).setText(account);
		// A blank account on "授权" gives no answer and leaves the screen open.
		form.getChildAt(account == null ? 3 : 2).performClick();
		return screen;
	}

	/** Hands the closed screen's result to the activity that started it for a result. */
	static void answer(Activity caller, Intent intent, Activity screen) {
		shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Clears the stored Sina token and the QZone singleton, so one test's sign-in never shows up
	 * in the next.
	 */
	static void reset() {
		SinaWeibo.deleteToken(RuntimeEnvironment.getApplication());
		// The field name must match QZone's as spelled.
		ReflectionHelpers.setStaticField(QZone.class, "instatnce", null);
	}
}
