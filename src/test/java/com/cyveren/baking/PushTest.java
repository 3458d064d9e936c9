/*
 * Tests the polling push service and the screen for a pushed app. Building LoopServicePush makes
 * it ask the stub server for pushes and post one notification per item. The open helper sends
 * every notification's content intent and keys the started intent by the target activity's short
 * name and the notification text, so each item can be looked up. A second service run, after the
 * server gains an item, must add one notification rather than repeat the earlier ones. The
 * pushed-app test fills a PushAppBean with stub-server files and checks the screen's text and
 * images, and that its button opens the app's own link or, when only a browser is installed, the
 * download URL.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyveren.recipe.bean.PushObjectBeans;
import com.cyveren.stub.BakingServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push service's notifications and the pushed-app screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BakingServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@Test
	public void eachNewPushItemIsNotifiedOnceAndOpensItsScreen() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// create() alone starts the first poll; three notifications are expected from the stub
		// server's initial push items.
		Robolectric.buildService(LoopServicePush.class).create();
		TestSupport.until(() -> shadowOf(nm).getAllNotifications().size() == 3);
		Map<String, Intent> opened = open(nm);
		// Keys are the short class name, which keeps a leading dot for classes in the app's
		// package, then a space and the notification text.
		assertTrue(opened.containsKey(".MainActivity 本周烘焙课程已更新"));
		assertEquals("103", opened.get(".RecipeDetailActivity 今日推荐：全麦吐司").getStringExtra("recipe_id"));
		assertEquals("家常菜谱", ((PushObjectBeans.PushAppBean) opened.get(".PushAppDownloadActivity 推荐应用：家常菜谱")
				.getSerializableExtra("push_app_bean")).name);

		// only the new item is notified; each pushed recipe opens its own
		server.addPush(new JSONObject().put("id", 4).put("item_id", 110).put("type", 1).put("alert", "今日推荐：法式长棍面包"));
		Robolectric.buildService(LoopServicePush.class).create();
		// Waits for the second /app/push request by counting logged request paths. The sleep and
		// the extra until follow because a logged request does not mean its reply has been handled
		// yet.
		TestSupport.until(() -> Collections.frequency(server.requests(), "/app/push") == 2);
		Thread.sleep(300);
		TestSupport.until(() -> true);
		opened = open(nm);
		// Four in all: the three earlier notifications plus one for the new item.
		assertEquals(4, opened.size());
		assertEquals("103", opened.get(".RecipeDetailActivity 今日推荐：全麦吐司").getStringExtra("recipe_id"));
		assertEquals("110", opened.get(".RecipeDetailActivity 今日推荐：法式长棍面包").getStringExtra("recipe_id"));
	}

	/** Taps every notification; the screens they open, by screen and text. */
	private Map<String, Intent> open(NotificationManager nm) throws Exception {
		// Each send must start one activity, and it is read at once with getNextStartedActivity,
		// so every intent pairs with the notification that sent it.
		Map<String, Intent> opened = new HashMap<String, Intent>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			n.contentIntent.send();
			Intent intent = shadowOf(app).getNextStartedActivity();
			opened.put(intent.getComponent().getShortClassName() + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT),
					intent);
		}
		return opened;
	}

	@Test
	public void pushedAppScreenShowsTheAppAndOpensOrDownloadsIt() {
		PushObjectBeans.PushAppBean bean = new PushObjectBeans.PushAppBean();
		bean.name = "家常菜谱";
		bean.content = "收录上千道家常菜的做法。";
		bean.icon = server.host() + "/files/app-icon.png";
		bean.image = server.host() + "/files/promo1.png";
		bean.open_url = "exampleapp2101://open";
		// The download URL ends with a space, and the later assertion expects the started URL
		// without it.
		bean.url = server.host() + "/files/partner-app.apk ";
		PushAppDownloadActivity screen = Robolectric.buildActivity(PushAppDownloadActivity.class,
				new Intent(app, PushAppDownloadActivity.class).putExtra("push_app_bean", bean)).setup().get();
		assertEquals("家常菜谱", text(screen, R.id.app_name));
		assertEquals("收录上千道家常菜的做法。", text(screen, R.id.app_info_introduce));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.app_info_layout).getVisibility());
		// Both images come from stub-server files; loaded treats the waiting placeholder as not
		// loaded yet.
		TestSupport.until(() -> loaded((ImageView) screen.findViewById(R.id.app_icon))
				&& loaded((ImageView) screen.findViewById(R.id.app_image_introduce)));

		// Until onlyBrowserInstalled runs, Robolectric starts any intent without checking for a
		// handler, so this tap records the app's own link.
		screen.findViewById(R.id.app_download_btn).performClick();
		assertEquals("exampleapp2101://open", shadowOf(app).getNextStartedActivity().getDataString());

		// From here on nothing resolves the app's own scheme, so the same tap falls back to
		// opening the download URL.
		onlyBrowserInstalled();
		screen.findViewById(R.id.app_download_btn).performClick();
		assertEquals(server.host() + "/files/partner-app.apk", shadowOf(app).getNextStartedActivity().getDataString());

		screen.findViewById(R.id.title_close_btn).performClick();
		assertTrue(screen.isFinishing());
	}

	private static String text(PushAppDownloadActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The view shows a downloaded picture rather than nothing or the placeholder that waits for it. */
	static boolean loaded(ImageView view) {
		// A null drawable means nothing is set yet, and any drawable class whose name ends in
		// AsyncDrawable counts as the placeholder.
		return view.getDrawable() != null && !view.getDrawable().getClass().getName().endsWith("AsyncDrawable");
	}

	/** Apps are not installed: nothing answers their own links; a browser opens http links. */
	static void onlyBrowserInstalled() {
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, starting an intent that no registered activity resolves fails
		// instead of being recorded.
		shadowOf(app).checkActivities(true);
		// The browser component exists only in the shadow package manager, and its filter matches
		// ACTION_VIEW with the default category and the http scheme used by the stub server.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, http);
	}
}
