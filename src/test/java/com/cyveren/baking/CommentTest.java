/*
 * Exercises the comment screen for one recipe. It covers paging oldest first, loading older
 * comments when the list reaches the top, and sending logged-out users to login. It also covers
 * posting, replying to and deleting comments while logged in. Comments are seeded through the
 * server's HTTP endpoint. Rows are read by asking the screen's adapter for a fresh view, so checks
 * do not depend on what is laid out.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.stub.BakingServer;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private BakingServer server;
	private Application app;

	@Before
	public void setUp() {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens CommentActivity with the recipe id as an int extra named recipe_id.
	 */
	private CommentActivity open(int recipeId) {
		Intent intent = new Intent(app, CommentActivity.class).putExtra("recipe_id", recipeId);
		return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
	}

	/** The text of list row i (header rows included), built by the screen's own adapter. */
	private static String row(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.comment_content)).getText()
				.toString();
	}

	@Test
	public void listsOldestFirstLoadsOlderFromTheTopAndAsksLoggedOutToLogIn() throws Exception {
		for (int i = 1; i <= 20; i++) { // recipe 102 then has 21 comments: one more than a page
			// Each GET posts comment c1 to c20 as user 1001; the stream is opened only to send the
			// request and is closed at once.
			new URL(server.host() + "/user/addrecipecomment?user_id=1001&recipe_id=102&content=c" + i).openStream()
					.close();
		}
		CommentActivity a = open(102);
		ListView list = (ListView) a.findViewById(R.id.comment_container);
		// With 21 comments and pages of 20, the adapter holds a header row at index 0, then c1 at
		// index 1 up to c20 at index 20.
		TestSupport.until(() -> list.getAdapter().getCount() == 21);
		assertEquals("c1", row(list, 1));
		assertEquals("c20", row(list, 20));

		// Selecting the top row loads the older page. The header goes away and the single older
		// comment takes index 0, so the count is still 21.
		list.setSelection(0);
		TestSupport.until(() -> list.getHeaderViewsCount() == 0 && list.getAdapter().getCount() == 21);
		assertEquals("曲奇花纹很漂亮，收藏了。", row(list, 0));
		assertEquals("c20", row(list, 20));

		// Logged out, the commit button opens the login screen instead of posting.
		a.findViewById(R.id.comment_commit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addsRepliesAndDeletesWhileLoggedIn() throws Exception {
		// Logs in as user 1001, who wrote comment 3; the delete below depends on that.
		new LoginModel(app, "baker@example.com", "baking123", new LoginModel.LoginListener() {
			public void onSuccess(String userId) {
			}

			public void onFailed(String message) {
			}
		}).login();
		TestSupport.until(() -> UserInfo.getInstance(app).hasLogin());
		CommentActivity a = open(101);
		ListView list = (ListView) a.findViewById(R.id.comment_container);
		EditText input = (EditText) a.findViewById(R.id.comment_input);
		TestSupport.until(() -> list.getAdapter().getCount() == 4);

		a.findViewById(R.id.comment_commit).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

		input.setText("好吃");
		// The new comment is appended at index 4, while server.comments(101) lists the newest
		// first, so get(0) is the one just sent.
		a.findViewById(R.id.comment_commit).performClick();
		TestSupport.until(() -> list.getAdapter().getCount() == 5);
		assertEquals("好吃", row(list, 4));
		assertEquals("好吃", server.comments(101).get(0).getString("content"));

		list.getAdapter().getView(3, null, list).performClick(); // comment 4, by 甜甜圈 (1002)
		// Tapping another user's comment prefills "@nick " in the input. The server receives only
		// the text typed after that prefix, with parentId and to_user_id taken from the tapped
		// comment.
		assertEquals("@甜甜圈 ", input.getText().toString());
		input.append("谢谢");
		a.findViewById(R.id.comment_commit).performClick();
		TestSupport.until(() -> list.getAdapter().getCount() == 6);
		JSONObject reply = server.comments(101).get(0);
		assertEquals("谢谢", reply.getString("content"));
		assertEquals(4, reply.getInt("parentId"));
		assertEquals(1002, reply.getInt("to_user_id"));

		list.getAdapter().getView(2, null, list).performLongClick(); // comment 3, the user's own
		// Item 1 of the long-press menu deletes. The list drops to 5 items, and the comment that
		// was at index 3 moves up to index 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.until(() -> list.getAdapter().getCount() == 5);
		assertEquals(5, server.comments(101).size());
		assertEquals("倒扣晾凉这一步很关键。", row(list, 2));

		// The reply now sits at index 4; deleting it leaves the first posted comment as the newest
		// on the server.
		list.getAdapter().getView(4, null, list).performLongClick(); // the reply just posted
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.until(() -> list.getAdapter().getCount() == 4);
		assertEquals("好吃", server.comments(101).get(0).getString("content"));
	}
}
