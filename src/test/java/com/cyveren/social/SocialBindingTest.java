/*
 * Drives the binding switches on MainActivity's More screen against the test server. Each switch
 * opens the sign-in screen, the granted account shows up as a server binding, and a later tap asks
 * before unbinding. setUp clears the stored social sign-ins, logs a user in and opens a fresh More
 * screen. Every MainActivity opened is kept in screens so tearDown can destroy it. The second test
 * shows that a Sina answer arriving after its screen was destroyed still binds through the newly
 * opened screen.
 */
package com.cyveren.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.cyveren.baking.AccountTest;
import com.cyveren.baking.LoginActivity;
import com.cyveren.baking.MainActivity;
import com.cyveren.baking.R;
import com.cyveren.baking.TestSupport;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.stub.BakingServer;
import com.cyveren.stub.sdk.StubService;
import com.cyveren.user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SocialBindingTest {
	/**
	 * The order matters: index i picks the account "cook" + i, and indexes 0 and 2 are the ones
	 * whose result the loop hands back by hand, so Sina and Tencent Weibo must stay at those
	 * places.
	 */
	private static final int[] SWITCHES = { R.id.sina_bind, R.id.qq_bind, R.id.tencent_bind, R.id.evernote_bind };

	private BakingServer server;
	private MainActivity main;
	/**
	 * Holds every MainActivity opened by openMore so each one can be destroyed at the end; main
	 * always points to the last one added.
	 */
	private List<ActivityController<MainActivity>> screens = new ArrayList<ActivityController<MainActivity>>();

	@Before
	public void setUp() {
		server = TestSupport.server();
		// Drops any Sina token or QZone instance left by an earlier test before the screen below
		// can read them.
		SignIn.reset();
		AccountTest.logIn(RuntimeEnvironment.getApplication(), "baker@example.com", "baking123");
		openMore();
	}

	private void openMore() {
		// Builds and sets up a new MainActivity, makes it the current main, and taps the
		// bottom-bar item that shows the binding switches.
		screens.add(Robolectric.buildActivity(MainActivity.class).setup());
		main = screens.get(screens.size() - 1).get();
		main.findViewById(R.id.bottom_more_cointer).performClick();
	}

	@After
	public void tearDown() {
		// their observers of login and favourites go with them
		for (ActivityController<MainActivity> screen : screens) screen.pause().stop().destroy();
		// Clears the sign-ins again so a token saved here does not show as already bound in the
		// next test.
		SignIn.reset();
	}

	@Test
	public void switchesBindTheUserThroughTheSignInAndUnbindAfterAsking() throws Exception {
		// Each switch must start off, is tapped, is signed in as cook0 to cook3, and is waited on
		// until it shows btn_on.
		for (int i = 0; i < SWITCHES.length; i++) {
			assertSwitch(SWITCHES[i], R.drawable.btn_off);
			main.findViewById(SWITCHES[i]).performClick();
			// The tap starts the sign-in screen; its intent's component names the activity class
			// that SignIn.grant builds.
			Intent auth = shadowOf(main).getNextStartedActivity();
			// Sina and Tencent Weibo answer through the activity result, QZone and Evernote by themselves.
			Activity done = SignIn.grant(auth, "cook" + i);
			// Passing the same intent lets the shadow of main match this result to the request it
			// started.
			if (i == 0 || i == 2) SignIn.answer(main, auth, done);
			// A copy of the loop index, because the lambda below can only capture an effectively
			// final local.
			int id = SWITCHES[i];
			TestSupport.until(() -> switchIs(id, R.drawable.btn_on));
		}
		// each sign-in result reaches every sign-in of the More screen; only its own takes it
		assertFalse(ShadowToast.showedToast("授权失败"));
		// the seed binding and three reports: Evernote reports nothing
		TestSupport.until(() -> server.socialBindings().size() == 4);
		// Keys each binding by "channel auid" and stores "nick user_id". For example, Sina's cook0
		// binding is found under "1 " plus openId("sina_weibo", "cook0") and must read "cook0
		// 1001".
		Map<String, String> nicks = new HashMap<String, String>();
		for (Map<String, String> b : server.socialBindings())
			nicks.put(b.get("channel") + " " + b.get("auid"), b.get("nick") + " " + b.get("user_id"));
		// 1001 is the id of the logged-in user; the Sina sign-in below must log back into that
		// same id.
		assertEquals("cook0 1001", nicks.get("1 " + StubService.openId("sina_weibo", "cook0")));
		assertEquals("cook1 1001", nicks.get("2 " + StubService.openId("qzone", "cook1")));
		assertEquals("cook2 1001", nicks.get("5 " + StubService.openId("tencent_weibo", "cook2")));

		// logged out, the bound Sina account signs the same user in again
		main.findViewById(R.id.setting_user_info_layout).performClick();
		// Confirms the logout prompt, which leaves no user logged in.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_layout_sina).performClick();
		// LoginActivity starts the Sina sign-in for a result, so the intent comes from the
		// for-result record.
		IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
		SignIn.answer(login, auth.intent, SignIn.grant(auth.intent, "cook0"));
		TestSupport.until(login::isFinishing);
		// Getting user 1001 back proves that the bound Sina account, and not a new user, was used.
		assertEquals("1001", UserInfo.getInstance(login).userid);

		// For each switch, cancelling the unbind prompt must keep it on, and confirming it must
		// turn it off.
		for (int id : SWITCHES) {
			main.findViewById(id).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			TestSupport.until(() -> true);
			assertSwitch(id, R.drawable.btn_on);
			main.findViewById(id).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.until(() -> true);
			assertSwitch(id, R.drawable.btn_off);
		}
		// only the seed binding, another user's, is left
		TestSupport.until(() -> server.socialBindings().size() == 1);
		// as after a restart: the in-memory sign-ins are gone, the stored ones are read again
		SinaWeibo.setToken(null);
		ReflectionHelpers.setStaticField(QZone.class, "instatnce", null);
		openMore();
		// With the server bindings removed and the in-memory sign-ins dropped, the fresh More
		// screen must show every switch off.
		for (int id : SWITCHES) assertSwitch(id, R.drawable.btn_off);
	}

	/** The screen that started the Sina sign-in is gone when it ends; its answer goes to the new screen. */
	@Test
	public void sinaSignInEndingAfterItsScreenIsGoneStillBinds() throws Exception {
		main.findViewById(R.id.sina_bind).performClick();
		IntentForResult auth = shadowOf(main).getNextStartedActivityForResult();
		Activity done = SignIn.grant(auth.intent, "cook0");
		// Destroys the screen that started the sign-in, so only the one from openMore is left to
		// take the answer.
		screens.remove(0).pause().stop().destroy();
		openMore();
		// Delivers the saved result to the new screen with the original request code.
		main.onActivityResult(auth.requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Two bindings: the one the server starts with plus the new Sina one.
		TestSupport.until(() -> server.socialBindings().size() == 2);
	}

	/**
	 * The same check as assertSwitch, but it returns a boolean so it can serve as a condition to
	 * wait on rather than failing at once.
	 */
	private boolean switchIs(int id, int drawable) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId() == drawable;
	}

	private void assertSwitch(int id, int drawable) {
		assertEquals(drawable, shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId());
	}
}
