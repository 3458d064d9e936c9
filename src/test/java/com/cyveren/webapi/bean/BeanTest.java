/*
 * Feeds UserRegistBean replies in the server's JSON shape. A "success" state fills user_id from
 * the result object; a "fail" state throws WebAPIException carrying the reply's message.
 */
package com.cyveren.webapi.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyveren.recipe.bean.UserRegistBean;
import com.cyveren.webapi.json.WebAPIException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeanTest {

	@Test
	public void successReplyReachesOnParseJson() throws Exception {
		UserRegistBean bean = new UserRegistBean();
		bean.parse("{\"state\":\"success\",\"result\":{\"user_id\":42}}");
		// The number 42 in the reply ends up as the string "42".
		assertEquals("42", bean.user_id);
	}

	@Test
	public void errorReplyThrowsWithServerMessage() throws Exception {
		UserRegistBean bean = new UserRegistBean();
		try {
			bean.parse("{\"state\":\"fail\",\"message\":\"邮箱已被注册\"}");
			// Reached only if parse did not throw.
			fail();
		} catch (WebAPIException e) {
			assertEquals("邮箱已被注册", e.getMessage());
		}
	}
}
