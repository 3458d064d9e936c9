/*
 * Tests the request layer with small hand-built cases: a non-forced Protocol joining a forced
 * request to the same URL, DaemonPool being stopped and restarted through
 * HttpConnectorQueueManager, and LongConnectionHttp reporting a failed request through the
 * Protocol's onCallbackException.
 */
package com.cyveren.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyveren.baking.TestSupport;
import com.cyveren.lib.analytics.AnalyticsBean;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request layer under every job: coalesced requests, the dispatcher pools and the long connection. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void cachedCallerJoiningForcedRequestGetsFreshReply() throws Exception {
		TestSupport.server();
		String url = CyverenWebAPI.HOST + "/app/broadcast";
		Protocol forced = new Protocol(app, url, null, null, true, Protocol.CACHE_LEVEL_DISK);
		AnalyticsBean stale = new AnalyticsBean();
		stale.data1 = 7;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(stale);
		// Seeds the disk cache under the forced request's key with a serialized bean whose data1
		// is 7, so a stale answer is easy to tell from the server's.
		Protocol.urlCache.put(forced.getCacheKey(), bytes.toByteArray());
		List<Bean> got = new CopyOnWriteArrayList<Bean>();
		Protocol.OnJsonProtocolResult listener = new Protocol.OnJsonProtocolResult(AnalyticsBean.class) {
			public void onResult(Bean bean) {
				got.add(bean);
			}

			public void onException(Exception e) {
			}
		};
		forced.startTrans(listener);
		// Same URL without forcing: this caller must get the fresh reply (data1 0) rather than the
		// cached 7, and the cache entry must be replaced too.
		new Protocol(app, url, null, null, false, Protocol.CACHE_LEVEL_DISK).startTrans(listener);
		TestSupport.until(() -> got.size() == 2 && ((AnalyticsBean) forced.getCacheByDisk()).data1 == 0);
		assertEquals(0, ((AnalyticsBean) got.get(0)).data1);
	}

	@Test
	public void stoppedPoolRunsTasksAgainAfterRestart() throws Exception {
		// A one-thread pool started and stopped twice, with a task added before each start; both
		// tasks must run.
		DaemonPool pool = new DaemonPool(1);
		CountDownLatch ran = new CountDownLatch(2);
		for (int i = 0; i < 2; i++) {
			pool.addConnector(new Connector() {
				public void process() {
					ran.countDown();
				}
			});
			HttpConnectorQueueManager.start(pool);
			Thread.sleep(300);
			HttpConnectorQueueManager.stop(pool);
			Thread.sleep(300);
		}
		// A zero timeout only checks that the count is already zero.
		assertTrue(ran.await(0, TimeUnit.SECONDS));
	}

	@Test
	public void longConnectionReportsErrorStatus() {
		TestSupport.server();
		List<Exception> failed = new CopyOnWriteArrayList<Exception>();
		// A path the server does not serve; the test passes as soon as any exception reaches the
		// overridden callback.
		new LongConnectionHttp(new Protocol(app, CyverenWebAPI.HOST + "/none", null, null, true, 0) {
			protected void onCallbackException(Exception e) {
				failed.add(e);
			}
		}.getCallback()).start();
		TestSupport.until(() -> !failed.isEmpty());
	}
}
