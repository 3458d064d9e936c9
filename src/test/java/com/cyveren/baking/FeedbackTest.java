/*
 * Tests the feedback screen's field checks and its submission to the server. It checks that the
 * draft in SharePersistent under feedback_content and feedback_email is cleared on success and
 * kept after a network failure. The e-mail field is prefilled from the logged-in user unless a
 * draft e-mail exists. draft() joins both stored values so a single assertion covers them.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.cyveren.lib.util.SharePersistent;
import com.cyveren.stub.BakingServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BakingServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@Test
	public void feedbackNeedsBothFieldsThenReachesTheServerAndClearsTheDraft() {
		// Logging in first puts the user's e-mail in the field and makes user id 1001 go with the
		// submission.
		AccountTest.logIn(app, "baker@example.com", "baking123");
		ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
		FeedbackActivity feedback = controller.get();
		assertEquals("baker@example.com", field(feedback, R.id.feedback_email_text).getText().toString());

		feedback.findViewById(R.id.submit).performClick();
		assertEquals("请填写意见", ShadowToast.getTextOfLatestToast());
		// Content with surrounding spaces is accepted and sent trimmed, while an e-mail of a
		// single space counts as empty.
		field(feedback, R.id.feedback_content_text).setText(" 希望多些面包菜谱 ");
		field(feedback, R.id.feedback_email_text).setText(" ");
		feedback.findViewById(R.id.submit).performClick();
		assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());
		// Any non-blank contact text is accepted, not only an e-mail address.
		field(feedback, R.id.feedback_email_text).setText("qq:12345");
		feedback.findViewById(R.id.submit).performClick();
		TestSupport.until(feedback::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = server.feedback().get(0);
		assertEquals("希望多些面包菜谱|qq:12345|1001", sent.get("content") + "|" + sent.get("email") + "|" + sent.get("user_id"));

		// The draft is checked only after destroy, the end of the screen's lifecycle.
		controller.pause().stop().destroy();
		assertEquals("", draft());
	}

	@Test
	public void failedFeedbackShowsWhyAndKeepsTheDraft() {
		// With no active network the submission is expected to fail with the IOExceptionPoint
		// text, close its dialog and leave the screen open.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		field(feedback, R.id.feedback_content_text).setText("希望多些面包菜谱");
		field(feedback, R.id.feedback_email_text).setText("me@example.com");
		feedback.findViewById(R.id.submit).performClick();
		TestSupport.until(() -> app.getString(R.string.IOExceptionPoint).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(feedback.isFinishing());
		assertEquals("希望多些面包菜谱|me@example.com", draft());

		// The draft's e-mail wins over the user's.
		TestSupport.network(ConnectivityManager.TYPE_WIFI);
		AccountTest.logIn(app, "baker@example.com", "baking123");
		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals("希望多些面包菜谱", field(again, R.id.feedback_content_text).getText().toString());
		assertEquals("me@example.com", field(again, R.id.feedback_email_text).getText().toString());
	}

	private String draft() {
		String content = SharePersistent.getInstance().getPerference(app, "feedback_content");
		String email = SharePersistent.getInstance().getPerference(app, "feedback_email");
		// Returns empty only when both stored values are empty; otherwise content and e-mail
		// joined as "content|email".
		return content.isEmpty() && email.isEmpty() ? "" : content + "|" + email;
	}

	private static EditText field(FeedbackActivity activity, int id) {
		return (EditText) activity.findViewById(id);
	}
}
