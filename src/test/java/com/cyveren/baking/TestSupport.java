package com.cyveren.baking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyveren.stub.BakingServer;
import com.cyveren.user.UserInfo;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the stand-in web service with its seed data, connects the device to Wi-Fi with nobody logged in (singletons
 * outlive a Robolectric test), and waits for replies posted to the main thread.
 */
public class TestSupport {
	/**
	 * The network is set first, so start-up sees Wi-Fi. The user is then removed, and the server
	 * is put back to its seed data.
	 */
	public static BakingServer server() {
		network(ConnectivityManager.TYPE_WIFI);
		UserInfo.getInstance(RuntimeEnvironment.getApplication()).delete(RuntimeEnvironment.getApplication());
		BakingServer server = BakingServer.ensureStarted();
		server.reset();
		return server;
	}

	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// Robolectric leaves the type name empty; a device names it.
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/**
	 * Idles the main looper before each check, so even an always-true condition runs queued work
	 * once. Times out after 15 s of wall time, checking every 20 ms.
	 */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// fail throws an AssertionError, which ends the loop.
			if (System.currentTimeMillis() > end) fail("condition not met in 15 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
