/*
 * Exercises the More tab. It checks the version label, the feedback and recommended-apps entries
 * and how App.hideOtherExchanges hides the latter, and then the four social-account switches. The
 * switch test puts each service into a bound or unbound state through that service's own API or
 * stored preferences. It then pauses and resumes the main screen so the screen reads the states
 * again, and assertSwitches checks which on or off drawable each switch shows. Both tests undo the
 * static state they change in finally blocks, so later tests do not inherit it.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.social.QZone;
import com.cyveren.social.TencentWeibo;
import com.cyveren.social.evernote.Evernote;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.weibo.net.Token;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The More tab: version label, entries, and the four social switches. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void moreShowsVersionAndOpensFeedbackAndRecommendedApps() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bottom_more_cointer).performClick();
		assertEquals("BakingV1.0.0", ((TextView) main.findViewById(R.id.versionName)).getText().toString());
		main.findViewById(R.id.feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(), started(main));
		// By default the line view shows along with the recommended-apps entry.
		assertEquals(View.VISIBLE, main.findViewById(R.id.line).getVisibility());
		main.findViewById(R.id.additional_app).performClick();
		assertEquals(RecommendAppsActivity.class.getName(), started(main));

		// The flag is static and only a screen built after it is set reflects it, so a fresh
		// MainActivity is built. Resetting the flag in finally keeps it from leaking into later
		// tests even when an assertion fails.
		App.hideOtherExchanges = true;
		try {
			MainActivity hidden = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(View.GONE, hidden.findViewById(R.id.line).getVisibility());
			assertEquals(View.GONE, hidden.findViewById(R.id.additional_app).getVisibility());
			assertEquals(View.VISIBLE, hidden.findViewById(R.id.feedback).getVisibility());
		} finally {
			App.hideOtherExchanges = false;
		}
	}

	/** Each switch follows its own service: Sina and Tencent on, QZone and Evernote off, then the other way round. */
	@Test
	public void switchesShowEachServiceBoundOrUnbound() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		SharePersistent sp = SharePersistent.getInstance();
		// One hour ahead of now, in milliseconds and as a string, so the stored Tencent, QZone and
		// Evernote expiry times all count as unexpired.
		String later = System.currentTimeMillis() + 3600000 + "";
		// QZone keeps the activity it was first asked with, here one of an earlier test with its own preferences.
		ReflectionHelpers.setStaticField(QZone.class, "instatnce", null);
		QZone qzone = QZone.getInstance(main);
		try {
			// First state: Sina is bound by a token and Tencent by saved preferences, while QZone
			// is logged out and Evernote deauthorised.
			SinaWeibo.setToken(new Token("sina-token"));
			sp.savePerference(main, "tencent_weibo_access_token", "t");
			sp.savePerference(main, "tencent_weibo_open_id", "o");
			sp.savePerference(main, "tencent_weibo_expires_time", later);
			qzone.logout();
			new Evernote(main).cancelAuth();
			// Pausing and resuming is what makes the screen check the services again before the
			// drawables are read.
			controller.pause().resume();
			// Arguments follow the switch order sina, qq, tencent, evernote, so on-off-on-off is
			// the first state.
			assertSwitches(main, R.drawable.btn_on, R.drawable.btn_off, R.drawable.btn_on, R.drawable.btn_off);

			// Second state swaps them: Sina and Tencent tokens are deleted, QZone gets a token and
			// open id set directly on its fields plus an expiry in preferences, and Evernote gets
			// a token and an expiry.
			SinaWeibo.deleteToken(main);
			new TencentWeibo(main).deleteToken();
			qzone.mAccessToken = "q";
			qzone.mOpenId = "o";
			sp.savePerference(main, "qzone_token_expiresin", later);
			sp.savePerference(main, "evernote_token", "e");
			sp.savePerference(main, "evernote_expires_time", later);
			controller.pause().resume();
			assertSwitches(main, R.drawable.btn_off, R.drawable.btn_on, R.drawable.btn_off, R.drawable.btn_on);
		} finally {
			SinaWeibo.deleteToken(main);
			new TencentWeibo(main).deleteToken();
			qzone.logout();
			new Evernote(main).cancelAuth();
		}
	}

	/**
	 * Compares the resource id each switch's drawable was created from; the message "switch i"
	 * names the failing index, 0 to 3, in the order of ids.
	 */
	private static void assertSwitches(MainActivity main, int sina, int qq, int tencent, int evernote) {
		int[] ids = { R.id.sina_bind, R.id.qq_bind, R.id.tencent_bind, R.id.evernote_bind };
		int[] expected = { sina, qq, tencent, evernote };
		for (int i = 0; i < ids.length; i++) {
			ImageView view = (ImageView) main.findViewById(ids[i]);
			assertEquals("switch " + i, expected[i], shadowOf(view.getDrawable()).getCreatedFromResId());
		}
	}

	private static String started(MainActivity main) {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}
}
