/*
 * Checks MainActivity's start-up calls against the test server. setUp resets the server, reports
 * external storage as mounted and forgets the two broadcast ids used here, since the record of
 * seen broadcasts is kept on external storage. Most tests go through startAndShowBroadcast, which
 * clears the last broadcast request time so each new MainActivity asks again, and through click,
 * which presses a dialog button and flushes the main looper. The bound-app tests first wait for
 * BindAppDownload's static list to load, then press Back through onKeyDown.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.recipe.bean.BroadcastBean;
import com.cyveren.recipeframe.common.BindAppDownload;
import com.cyveren.recipeframe.common.DownloadPackage;
import com.cyveren.recipeframe.repository.AppBroadcastRespository;
import com.cyveren.stub.BakingServer;
import com.cyveren.user.UserInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's start-up calls: session check, activation, system broadcast, bound-app offer on Back. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Logs the request paths it receives and lets a test change the broadcast it serves.
	 */
	private BakingServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		// Downloads need mounted storage, as on a device; Robolectric reports it removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Broadcasts seen are stored on external storage, which outlives a test.
		for (String id : new String[] { "201304", "201305" }) {
			BroadcastBean seen = new BroadcastBean();
			seen.id = id;
			AppBroadcastRespository.getInstance(app).deleteBroadcast(seen);
		}
	}

	@Test
	public void sessionWithoutSignIsRenewedAndStaleSignLogsOut() throws Exception {
		// An empty sign must be renewed: once "/app/basic" is called, the user holds the sign the
		// server returns.
		UserInfo user = user("");
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.until(() -> server.requests().contains("/app/basic"));
		assertEquals("23e9a742a6a36d19129ef8d5eebff61f", user.sign);
		// The sleep lets the background reply finish before the looper is flushed again; the user
		// must still be logged in after that.
		Thread.sleep(300);
		TestSupport.until(() -> true);
		assertTrue(user.hasLogin());

		// A sign the server rejects must end the session, with a toast and a start of
		// LoginActivity.
		user("stale");
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.until(() -> "您近期修改过密码，请重新登录。".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(user.hasLogin());
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void activationIsAskedOnce() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Polls the preference until activation has stored a serial.
		TestSupport.until(() -> !SharePersistent.getInstance().getPerference(app, "active_sn").isEmpty());
		assertEquals("SN100001", SharePersistent.getInstance().getPerference(app, "active_sn"));
		startAndShowBroadcast();
		// The start inside startAndShowBroadcast must not call "/app/active" again, so the path
		// appears once in the server's log.
		assertEquals(1, Collections.frequency(server.requests(), "/app/active"));
	}

	@Test
	public void updateBroadcastDownloadsTheApk() throws Exception {
		AlertDialog dialog = startAndShowBroadcast();
		assertEquals("新版本已发布：新增烘焙课程，修复已知问题。", shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The positive button leads to a list of download sources; item 1 is the download served
		// by the test server.
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("豆果官方下载", choice.getItems()[1]);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download thread posts its notification, then waits here to hand its result to the main thread.
		synchronized (Looper.getMainLooper().getQueue()) {
			choice.clickOnItem(1);
			long end = System.currentTimeMillis() + 10000;
			while (shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5);
			assertEquals(R.layout.v_download_apk_notification,
					shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId());
		}
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, since
		// getNextStartedActivity removes it from the queue.
		TestSupport.until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The saved APK must match the server's file byte for byte and lie in the "download"
		// folder of external storage.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/baking-update.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download"),
				new File(install[0].getData().getPath()).getParentFile());
		// After the install intent the progress notification has been cleared.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// This broadcast is served with obliged 0, so it is shown only once.
		assertNull("obliged 0 shows once", startAndShowBroadcast());
	}

	@Test
	public void updateCutOffByLostNetworkIsNotInstalled() throws Exception {
		click(startAndShowBroadcast(), DialogInterface.BUTTON_POSITIVE);
		// The stand-in holds the download's request until the network is gone.
		synchronized (server) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		// isDownloading is a private static flag read by reflection; once it clears, no install
		// intent may have been started.
		TestSupport.until(() -> !(Boolean) ReflectionHelpers.getStaticField(DownloadPackage.class, "isDownloading"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void broadcastShowsUntilConfirmedUnlessItsAppIsInstalled() throws Exception {
		// obliged 1 with a URL as content and a package name as remark; the dialog must keep
		// coming back until confirmed.
		server.setBroadcast("obliged", 1);
		server.setBroadcast("type", 1);
		server.setBroadcast("content", "https://example.com/news");
		server.setBroadcast("remark", "com.example.news");
		// Negative leaves it unconfirmed, so the next start shows it again; positive opens the
		// content URL, after which no dialog follows.
		click(startAndShowBroadcast(), DialogInterface.BUTTON_NEGATIVE);
		click(startAndShowBroadcast(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://example.com/news", shadowOf(app).getNextStartedActivity().getDataString());
		assertNull(startAndShowBroadcast());

		// A new id whose remark is this app's own package, which is installed, so no dialog
		// appears.
		server.setBroadcast("id", "201305");
		server.setBroadcast("remark", app.getPackageName());
		assertNull(startAndShowBroadcast());
	}

	@Test
	public void backOffersTheFirstBoundAppNotInstalled() throws Exception {
		PackageInfo timer = new PackageInfo();
		timer.packageName = "com.example.bakingtimer";
		// With this package installed the offer must pass over it and name the next bound app, as
		// the message check shows.
		shadowOf(app.getPackageManager()).installPackage(timer);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// bindAppBeanList is static and filled from a server reply; Back is only pressed once it
		// has loaded.
		TestSupport.until(() -> BindAppDownload.bindAppBeanList != null && BindAppDownload.bindAppBeanList.bindApp != null);
		back(main);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("在Wi-Fi下免费下载家常菜谱？", shadowOf(offer).getMessage());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		Intent[] install = new Intent[1];
		TestSupport.until(() -> {
			// Each poll advances the main looper's clock by 100 ms, so delayed work falls due
			// while the download runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return (install[0] = shadowOf(app).getNextStartedActivity()) != null;
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/partner-app.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		// The first Back shows the offer instead of finishing; only the second Back finishes the
		// activity.
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backLeavesAtOnceOffWifi() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.until(() -> BindAppDownload.bindAppBeanList != null && BindAppDownload.bindAppBeanList.bindApp != null);
		// Set to mobile only after the list has loaded, so the load itself still ran on Wi-Fi.
		TestSupport.network(ConnectivityManager.TYPE_MOBILE);
		back(main);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(main.isFinishing());
	}

	/**
	 * Saves the shared UserInfo with fixed credentials and the given sign, returning it so the
	 * test can read its later state.
	 */
	private UserInfo user(String sign) {
		UserInfo user = UserInfo.getInstance(app);
		user.userid = "1001";
		user.email = "baker@example.com";
		user.password = "baking123";
		user.sign = sign;
		user.save(app);
		return user;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// A condition true at once still idles the main looper once, running what the button
		// posted.
		TestSupport.until(() -> true);
	}

	private static void back(MainActivity main) {
		// Calls onKeyDown directly with a down event for Back.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Starts MainActivity and returns the broadcast dialog it shows 1 s after the reply, or null. */
	private AlertDialog startAndShowBroadcast() throws Exception {
		// Forgets earlier dialogs, so a null result means this start showed none.
		ShadowAlertDialog.reset();
		SharePersistent.getInstance().deletePerference(app, "last_request_broadcast_time");
		Robolectric.buildActivity(MainActivity.class).setup();
		// The preference is written once the broadcast request has been made.
		TestSupport.until(() -> !SharePersistent.getInstance().getPerference(app, "last_request_broadcast_time").isEmpty());
		Thread.sleep(100);
		// The sleep lets the reply arrive; idling the looper one second on then runs the delayed
		// step that shows the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
