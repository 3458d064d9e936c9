/*
 * Saves a user, drops the UserInfo singleton and checks that a new instance reads back the login
 * and fields. Then checks that delete logs out both the instance in hand and one read afterwards.
 */
package com.cyveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

	/** Drops the singleton, as a restart of the app does. */
	private static UserInfo restart(Context context) throws Exception {
		// Clearing the private static field makes getInstance build a new object, which can only
		// have the values through saved storage.
		Field f = UserInfo.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		return UserInfo.getInstance(context);
	}

	@Test
	public void savedUserSurvivesRestartAndDeleteLogsOut() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UserInfo user = restart(context);
		user.userid = "7";
		user.email = "a@b.c";
		user.password = "pw";
		user.setted_email = 1;
		user.save(context);

		user = restart(context);
		assertTrue(user.hasLogin());
		assertEquals("a@b.c", user.email);
		assertEquals("pw", user.password);
		assertEquals(1, user.setted_email);

		user.delete(context);
		assertFalse(user.hasLogin());
		// delete must also clear what was saved, since a fresh instance is not logged in either.
		assertFalse(restart(context).hasLogin());
	}
}
