/*
 * Drives the login, registration and logout screens through Robolectric against the server from
 * TestSupport.server(), checking toasts, dialogs, stored user fields and the main screen's labels.
 * Robolectric does not launch a started activity by itself, so each test builds the next screen
 * from the intent the previous one started. The static logIn helper is shared with other test
 * classes so they can reach a logged-in state without the login screen. type, text and favourites
 * read and write views by id.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register and log out as a user does, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The Robolectric application context, passed to UserInfo, SharePersistent and the string
	 * lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void loginFromFavouritesThenMoreShowsNickAndFavouritesOpen() {
		// setup() takes the activity through create, start and resume. The controller is kept so
		// the main screen can be paused and resumed around the login screen.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.bottom_favor_cointer).performClick();
		// While logged out, clicking the favourites tab starts another screen; that started intent
		// is replayed into LoginActivity below.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Pausing here pairs with the resume after login, which is what the username and
		// exit-label checks follow.
		main.pause();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

		// The fields are checked in order: an empty email is reported before the password is
		// looked at.
		login.findViewById(R.id.confirm).performClick();
		assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_edittext_email, "sweet@example.com");
		login.findViewById(R.id.confirm).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_edittext_password, "wrong");
		login.findViewById(R.id.confirm).performClick();
		// A wrong password leaves the login screen open and the progress dialog closed, with the
		// server's error text as the toast.
		TestSupport.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());

		type(login, R.id.login_edittext_password, "sweet123");
		login.findViewById(R.id.confirm).performClick();
		// Success finishes the login screen, and only then is the main screen resumed and expected
		// to show the nick and the exit label.
		TestSupport.until(login::isFinishing);
		main.resume();
		assertEquals("甜甜圈", text(main.get(), R.id.setting_username));
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.exit_text).getVisibility());

		main.get().findViewById(R.id.bottom_favor_cointer).performClick();
		ListView favourites = favourites(main.get());
		// The item count minus header and footer rows is the number of favourite rows; 3 is what
		// this user has on the server.
		TestSupport.until(() -> favourites.getCount() - favourites.getHeaderViewsCount()
				- favourites.getFooterViewsCount() == 3);
		assertTrue(favourites.isShown());
	}

	@Test
	public void registerChecksFieldsInOrderAndLogsIn() {
		// Registration is reached through the login screen's register button, and its started
		// intent builds RegistActivity.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.confirm_regist).performClick();
		RegistActivity regist = Robolectric
				.buildActivity(RegistActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		String[] missing = { "请输入邮箱", "请输入密码", "请输入昵称" };
		int[] fields = { R.id.regist_edittext_email, R.id.regist_edittext_password, R.id.regist_edittext_nickname };
		String[] values = { "baker@example.com", "new123", "新面孔" };
		// Each pass clicks confirm while field i is still empty, expects its prompt, then fills
		// it. Pass 0 expects the email prompt with all three fields empty; pass 2 expects the
		// nickname prompt with email and password set.
		for (int i = 0; i < 3; i++) {
			regist.findViewById(R.id.confirm).performClick();
			assertEquals(missing[i], ShadowToast.getTextOfLatestToast());
			type(regist, fields[i], values[i]);
		}
		regist.findViewById(R.id.confirm).performClick();
		// The first address is already registered on the server, so this attempt fails and the
		// progress dialog must be closed again.
		TestSupport.until(() -> "该邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The surrounding spaces are deliberate: the email stored below has them trimmed.
		type(regist, R.id.regist_edittext_email, " new@example.com ");
		regist.findViewById(R.id.confirm).performClick();
		TestSupport.until(regist::isFinishing);
		UserInfo user = UserInfo.getInstance(app);
		// After success UserInfo holds the id the server gave the new account (1004) and the typed
		// nick and trimmed email.
		assertEquals("1004", user.userid);
		assertEquals("新面孔", user.nick);
		assertEquals("new@example.com", user.email);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A network failure while registering closes the progress dialog and says so. */
	@Test
	public void registerWithoutNetworkGivesTheScreenBack() {
		// With no active network info, registering is expected to end with the IOExceptionPoint
		// string as the toast and no open dialog.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.regist_edittext_email, "new@example.com");
		type(regist, R.id.regist_edittext_password, "new123");
		type(regist, R.id.regist_edittext_nickname, "新面孔");
		regist.findViewById(R.id.confirm).performClick();
		TestSupport.until(() -> app.getString(R.string.IOExceptionPoint).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logoutAsksThenClearsUserDraftAndRenrenSession() {
		// Logs in first, then seeds a feedback draft and a Renren session, so the logout can be
		// shown to clear both.
		logIn(app, "sweet@example.com", "sweet123");
		SharePersistent sp = SharePersistent.getInstance();
		sp.savePerference(app, "feedback_content", "多放点糖");
		sp.savePerference(app, "feedback_email", "sweet@example.com");
		// Key/value pairs for the Renren session. The expiry is an hour ahead (3600000 ms), so the
		// session checks as valid before logout.
		String[] renren = { "renren_access_token", "t", "renren_access_token_expires",
				System.currentTimeMillis() + 3600000 + "", "renren_uid", "42", "renren_access_session_token", "k",
				"renren_access_session_token_secret", "s" };
		// Steps by two: renren[i] is the key and renren[i + 1] is its value.
		for (int i = 0; i < renren.length; i += 2) sp.savePerference(app, renren[i], renren[i + 1]);
		assertTrue(new RenrenOAuthObject(app).isSessionKeyValid(app));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView favourites = favourites(main);
		TestSupport.until(() -> favourites.getCount() - favourites.getHeaderViewsCount()
				- favourites.getFooterViewsCount() == 3);
		main.findViewById(R.id.bottom_more_cointer).performClick();

		// Tapping the user row while logged in only asks for confirmation; the user stays logged
		// in until the dialog's positive button is pressed.
		main.findViewById(R.id.setting_user_info_layout).performClick();
		assertTrue(UserInfo.getInstance(app).hasLogin());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.until(() -> !UserInfo.getInstance(app).hasLogin());
		// The two draft values are concatenated, so the empty string shows that both are empty.
		assertEquals("", sp.getPerference(app, "feedback_content") + sp.getPerference(app, "feedback_email"));
		assertFalse(new RenrenOAuthObject(app).isSessionKeyValid(app));
		assertEquals("登录", text(main, R.id.setting_username));
		assertEquals(View.GONE, main.findViewById(R.id.exit_text).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_next).getVisibility());
		// After logout only header and footer rows remain, and the favourites tab leads to the
		// login screen again.
		assertEquals(0, favourites.getCount() - favourites.getHeaderViewsCount() - favourites.getFooterViewsCount());
		main.findViewById(R.id.bottom_favor_cointer).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Logs in with the app's LoginModel, as LoginActivity does. */
	public static void logIn(Context context, String email, String password) {
		// Both callbacks are empty, so the helper judges the login only by UserInfo.hasLogin()
		// becoming true.
		new LoginModel(context, email, password, new LoginModel.LoginListener() {
			@Override
			public void onSuccess(String userId) {
			}

			@Override
			public void onFailed(String message) {
			}
		}).login();
		TestSupport.until(() -> UserInfo.getInstance(context).hasLogin());
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The list is found inside the favourites fragment's view, by fragment id and then by list id;
	 * getView() is null until that fragment has created its view.
	 */
	private static ListView favourites(MainActivity main) {
		return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.favor_fragment).getView()
				.findViewById(R.id.listview);
	}
}
