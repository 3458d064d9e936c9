/*
 * Checks that Analytics records reach the server's statistics endpoint only when the stored
 * last-send time is at least 30 s old. It also checks that a login failing on a stale password is
 * reported to the app log endpoint. The send time lives in SharePersistent under
 * analytics_send_time_stamp, so the test moves it back instead of waiting 30 s.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.stub.BakingServer;
import com.cyveren.user.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Usage records go up to /app/statistics/ from a resumed screen; failed requests go up to /app/log. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Server handle from TestSupport.server(); the tests read the statistics bodies and app logs
	 * it received.
	 */
	private BakingServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@Test
	public void resumeUploadsStoredRecordsAtMostEvery30s() throws Exception {
		ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class).setup();
		Analytics.onEvent(app, Analytics.TYPE_YD_AD, 12, 1, 0, 0, "banner");
		Analytics.onEvent(app, Analytics.TYPE_YD_AD, 12, 1, 1, 0, "banner");
		screen.pause().resume();
		// The sleep and the always-true until give any upload started by this resume time to
		// arrive before the test asserts that none did.
		Thread.sleep(300);
		TestSupport.until(() -> true);
		assertTrue("not within 30 s", server.statistics().isEmpty());

		// Backdating the stamp by exactly 30000 ms is enough for the next resume to upload.
		long past = System.currentTimeMillis() - 30000;
		SharePersistent.getInstance().savePerference(app, "analytics_send_time_stamp", String.valueOf(past));
		screen.pause().resume();
		TestSupport.until(() -> server.statistics().size() == 1);
		// Each statistics body is JSON with a log array. The asserted values are those of the
		// second onEvent call (data2 1).
		JSONObject record = new JSONObject(server.statistics().get(0)).getJSONArray("log").getJSONObject(0);
		assertEquals(12, record.getInt("item_id"));
		assertEquals(1, record.getInt("data1"));
		assertEquals(1, record.getInt("data2"));
		assertEquals("banner", record.getString("data4"));
		// A successful upload is expected to leave nothing stored for onUpload to return.
		TestSupport.until(() -> Analytics.onUpload(app).length() == 0);
	}

	@Test
	public void failedRequestIsLogged() throws Exception {
		// Stores a user whose password no longer matches, so the login that the main screen sends
		// on setup fails and is logged with level 100.
		UserInfo user = UserInfo.getInstance(app);
		user.userid = "1001";
		user.email = "baker@example.com";
		user.password = "changed";
		user.save(app);
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.until(() -> server.appLogs().size() == 1);
		JSONObject log = new JSONObject(server.appLogs().get(0));
		assertTrue(log.getString("url").endsWith("/user/login"));
		assertTrue(log.getString("content").startsWith("密码错误com.cyveren.webapi.bean.Bean.parse("));
		assertEquals(100, log.getInt("level"));
	}
}
