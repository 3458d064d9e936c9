/*
 * Signs in from LoginActivity through Sina Weibo, QZone and Renren against the test server. Each
 * success is checked by the "登录成功" toast, the screen finishing, a new binding with the service's
 * channel and account id, and the logged-in user matching that binding's user. Sina and QZone go
 * through the sign-in screen via SignIn. Renren goes through WebActivity, whose redirect is either
 * fetched from the server's authorize page or built by hand from a fragment. setUp and tearDown
 * clear the stored Sina token and QZone instance around every test.
 */
package com.cyveren.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.cyveren.baking.LoginActivity;
import com.cyveren.baking.R;
import com.cyveren.baking.TestSupport;
import com.cyveren.recipeframe.WebActivity;
import com.cyveren.recipeframe.common.Keys;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.stub.BakingServer;
import com.cyveren.stub.sdk.StubService;
import com.cyveren.user.UserInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
	private BakingServer server;
	private LoginActivity login;

	@Before
	public void setUp() {
		server = TestSupport.server();
		// Cleared before the login screen is built, so it cannot pick up a token left by another
		// test.
		SignIn.reset();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		SignIn.reset();
	}

	@Test
	public void sinaSignInLogsInTheBoundAccount() throws Exception {
		login.findViewById(R.id.login_layout_sina).performClick();
		// Sina is started for a result, so its answer has to be handed back with SignIn.answer.
		IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
		SignIn.answer(login, auth.intent, SignIn.grant(auth.intent, "weibo_cook"));
		// Channel "1" is Sina; the auid is the open id StubService derives from "sina_weibo" and
		// the account.
		assertLoggedIn(StubService.openId("sina_weibo", "weibo_cook"), "1");
		String token = SinaWeibo.getToken(login).getToken();
		SinaWeibo.setToken(null); // as after a restart: the saved token is read back
		// The token comes back after the in-memory copy was dropped, which shows that it was
		// saved.
		assertEquals(token, SinaWeibo.getToken(login).getToken());
	}

	@Test
	public void qqSignInLogsInTheBoundAccount() throws Exception {
		login.findViewById(R.id.login_layout_qq).performClick();
		// QZone is started without a result; the sign-in screen answers QZone itself, so no answer
		// call follows.
		SignIn.grant(shadowOf(login).getNextStartedActivity(), "qq_cook");
		assertLoggedIn(StubService.openId("qzone", "qq_cook"), "2");
	}

	@Test
	public void qqRefusalOnALaterScreenIsToldThere() throws Exception {
		// Creates the QZone instance while the first login screen is alive, then finishes that
		// screen, so the instance outlives the screen it was made with.
		QZone.getInstance(login);
		login.finish();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_layout_qq).performClick();
		// A null account presses "取消", which refuses the sign-in.
		SignIn.grant(shadowOf(login).getNextStartedActivity(), null);
		TestSupport.until(() -> ShadowToast.shownToastCount() > 0);
		// QZone tells of it on the screen in use, not on the finished one
		assertSame(login, ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mContext"));
	}

	/**
	 * Waits for the login screen to finish, then checks the binding at index 1, the first one
	 * added after the binding the server starts with, against the expected account id and channel.
	 */
	private void assertLoggedIn(String auid, String channel) {
		UserInfo user = UserInfo.getInstance(RuntimeEnvironment.getApplication());
		TestSupport.until(() -> login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		Map<String, String> binding = server.socialBindings().get(1);
		assertEquals(auid, binding.get("auid"));
		assertEquals(channel, binding.get("channel"));
		assertTrue(user.hasLogin());
		assertEquals(binding.get("user_id"), user.userid);
	}

	@Test
	public void renrenSignInLogsInTheSameUserEachTime() throws Exception {
		// With an account given, url is replaced by the redirect's Location, so the null fragment,
		// which would append "null", is dropped.
		Uri page = renren("rr_cook", null);
		// The authorize page carries the app's Renren key as client_id.
		assertEquals("renren-key", page.getQueryParameter("client_id"));
		TestSupport.until(() -> login.isFinishing());
		// Reads the private Renren client to get the uid it signed in as; channel "3" is Renren.
		RenrenOAuthObject renren = ReflectionHelpers.getField(login, "renren");
		assertLoggedIn(renren.getCurrentUid() + "", "3");
		String userId = UserInfo.getInstance(login).userid;

		// Logs out by deleting the saved user, then signs the same Renren account in on a fresh
		// login screen.
		UserInfo.getInstance(login).delete(login);
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		renren("rr_cook", null);
		TestSupport.until(() -> login.isFinishing());
		assertEquals(userId, UserInfo.getInstance(login).userid);
		// Still two bindings and the same user id, so the second sign-in reused the binding
		// instead of adding one.
		assertEquals(2, server.socialBindings().size());
	}

	@Test
	public void renrenDenialOrForeignTokenSignsNobodyIn() throws Exception {
		// With no account, the redirect is redirect_uri plus "#error=access_denied", as a denied
		// grant returns.
		renren(null, "#error=access_denied");
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		// Clears the toasts so the wait below can only see the failure from the second attempt.
		ShadowToast.reset();
		// a token the sign-in host did not issue gets no session key
		renren(null, "#access_token=" + StubService.issueToken("qzone", "rr_cook") + "&expires_in=3600");
		// Here the failure toast is waited for rather than read at once.
		TestSupport.until(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UserInfo.getInstance(login).hasLogin());
		// The login screen stays open, so the user can try again.
		assertFalse(login.isFinishing());
	}

	/**
	 * Taps Renren and plays the WebView: with an account, fetches the authorize page's grant and follows its
	 * redirect; else follows the redirect address with the given fragment. Returns the authorize page's address.
	 */
	private Uri renren(String account, String fragment) throws Exception {
		login.findViewById(R.id.login_layout_renren).performClick();
		IntentForResult open = shadowOf(login).getNextStartedActivityForResult();
		String page = open.intent.getStringExtra(Keys.WEB_VIEW_URL);
		// Builds the redirect address from the page's redirect_uri; it is used when no account is
		// given.
		String url = Uri.parse(page).getQueryParameter("redirect_uri") + fragment;
		if (account != null) {
			HttpURLConnection grant = (HttpURLConnection) new URL(page + "&account=" + account).openConnection();
			// Redirects are not followed, so the Location header, the redirect address carrying
			// the grant, can be read.
			grant.setInstanceFollowRedirects(false);
			url = grant.getHeaderField("Location");
		}
		// WebActivity closes on the redirect, and its result is passed back to the login screen.
		SignIn.answer(login, open.intent, redirect(open.intent, url));
		return Uri.parse(page);
	}

	/** Opens the authorize page in WebActivity and lets it reach the redirect address. */
	private static Activity redirect(Intent intent, String url) {
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.web_view);
		// WebActivity must load exactly the authorize address it was given.
		assertEquals(intent.getStringExtra(Keys.WEB_VIEW_URL), shadowOf(view).getLastLoadedUrl());
		// The client must claim the redirect address, returning true, and finish the activity.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
		assertTrue(web.isFinishing());
		return web;
	}
}
