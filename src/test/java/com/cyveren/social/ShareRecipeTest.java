/*
 * Runs sharing from a recipe detail screen against the test server and the recorded service calls
 * in StubService. Each test opens the share panel, whose four icons show bound or unbound
 * drawables, and follows one service through ShareToSNSActivity, its sign-in via SignIn, the post
 * taken and the binding reported to the server. SignIn is reset before and after each test so no
 * sign-in carries over. The server starts with one binding, so counts of 2 and 3 mean one and two
 * new ones.
 */
package com.cyveren.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyveren.baking.R;
import com.cyveren.baking.RecipeDetailActivity;
import com.cyveren.baking.ShareToSNSActivity;
import com.cyveren.baking.TestSupport;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.stub.BakingServer;
import com.cyveren.stub.sdk.StubService;
import com.umeng.analytics.MobclickAgent;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareRecipeTest {
	private static final String TEXT = "推荐一道【原味戚风蛋糕】>>> http://www.recipesite.example/cookbook/101.html（分享自@美食园地）";

	private BakingServer server;
	private RecipeDetailActivity detail;

	@Before
	public void setUp() {
		server = TestSupport.server();
		SignIn.reset();
		detail = Robolectric.buildActivity(RecipeDetailActivity.class,
				new Intent().putExtra("recipe_id", "101")).setup().get();
		// Waits for the detail's recipe name, so sharing acts on the loaded recipe 101.
		TestSupport.until(() -> "原味戚风蛋糕".equals(((TextView) detail.findViewById(R.id.recipe_name)).getText().toString()));
	}

	@After
	public void tearDown() {
		SignIn.reset();
	}

	/** Lets the panel go away, taps share on the tool bar and lets it come up; returns its four icons. */
	private ImageButton[] openPanel() {
		// The first idle lets any open panel close, the second lets the new one finish appearing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		detail.findViewById(R.id.bar_recipe_share_layout).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View panel = detail.findViewById(R.id.share_widget);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ViewGroup row = (ViewGroup) ((ViewGroup) panel.findViewById(R.id.icon_container)).getChildAt(0);
		ImageButton[] icons = new ImageButton[4];
		// The first row holds the icons in Sina, Tencent Weibo, Evernote, QZone order, as the
		// drawable checks show.
		for (int i = 0; i < 4; i++) icons[i] = (ImageButton) row.getChildAt(i).findViewById(R.id.icon);
		return icons;
	}

	private static int shown(ImageButton icon) {
		// The drawable's resource id tells a bound icon from an unbound one.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void sinaShareSignsInPostsTheRecipeAndReportsTheBinding() throws Exception {
		ImageButton[] icons = openPanel();
		assertEquals(R.drawable.share_weibo_unbind, shown(icons[0]));
		assertEquals(R.drawable.share_tencentweibo_unbind, shown(icons[1]));
		assertEquals(R.drawable.share_evernote_unbind, shown(icons[2]));
		assertEquals(R.drawable.share_qzone_unbind, shown(icons[3]));
		icons[0].performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("share_type", -1));
		ShareToSNSActivity share = Robolectric.buildActivity(ShareToSNSActivity.class, intent).setup().get();
		EditText text = (EditText) share.findViewById(R.id.share_edittext_content);
		TextView counter = (TextView) share.findViewById(R.id.share_textview_num);
		assertEquals(TEXT, text.getText().toString());
		// The counter shows the characters left of 140; the tripled text must give 0, not a
		// negative count, and clearing gives 140 again.
		assertEquals(140 - TEXT.length() + "", counter.getText().toString());
		text.setText(TEXT + TEXT + TEXT);
		assertEquals("0", counter.getText().toString());
		share.findViewById(R.id.share_img_delwords).performClick();
		assertEquals("", text.getText().toString());
		assertEquals("140", counter.getText().toString());

		// an emptied text sends the recipe's text; with no Sina sign-in yet, the sign-in comes first
		int before = StubService.taken("sina_weibo").size();
		send(share);
		IntentForResult auth = shadowOf(share).getNextStartedActivityForResult();
		// The sign-in intent is answered with a granted reply, which continues the pending share.
		SignIn.answer(share, auth.intent, SignIn.grant(auth.intent, "sina_fan"));
		TestSupport.until(() -> server.socialBindings().size() == 2);
		List<JSONObject> posts = StubService.taken("sina_weibo");
		assertEquals(before + 1, posts.size());
		assertEquals(TEXT, posts.get(before).getString("text"));
		// The last analytics event is the share event with 0 for success; the cancelled case below
		// gives 1.
		assertEquals("[share_weibo, 0]", Arrays.toString(last(MobclickAgent.getEvents())));
		// Sina's binding is reported with channel "1".
		assertBinding("1", "sina_fan");
		assertTrue(share.isFinishing());

		icons = openPanel();
		assertEquals(R.drawable.share_weibo_bind, shown(icons[0]));
	}

	/** A default message past 140 characters is cut to fit, with the cursor at its end. */
	@Test
	public void longDefaultMessageIsCutTo140() {
		Recipe recipe = new Recipe();
		// Six characters repeated 25 times make a 150-character title, so the default message is
		// over 140.
		recipe.title = "原味戚风蛋糕".repeat(25);
		EditText text = (EditText) Robolectric.buildActivity(ShareToSNSActivity.class,
				new Intent().putExtra("recipe", recipe)).setup().get().findViewById(R.id.share_edittext_content);
		// The cursor at 140 shows the text was cut to exactly 140 characters.
		assertEquals(140, text.getSelectionStart());
	}

	@Test
	public void cancelledSinaSignInFailsTheShare() throws Exception {
		openPanel()[0].performClick();
		ShareToSNSActivity share = Robolectric.buildActivity(ShareToSNSActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		int before = StubService.taken("sina_weibo").size();
		send(share);
		IntentForResult auth = shadowOf(share).getNextStartedActivityForResult();
		// A null account answers the sign-in as cancelled.
		SignIn.answer(share, auth.intent, SignIn.grant(auth.intent, null));
		TestSupport.until(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[share_weibo, 1]", Arrays.toString(last(MobclickAgent.getEvents())));
		assertTrue(share.isFinishing());
		// Neither a post nor a new binding may come from the cancelled share.
		assertEquals(before, StubService.taken("sina_weibo").size());
		assertEquals(1, server.socialBindings().size());
	}

	@Test
	public void tencentQzoneAndEvernoteShareAfterSigningIn() throws Exception {
		// Tencent Weibo: the screen stays for the sign-in, then sends and reports the account
		openPanel()[1].performClick();
		ShareToSNSActivity share = Robolectric.buildActivity(ShareToSNSActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals(TEXT, ((EditText) share.findViewById(R.id.share_edittext_content)).getText().toString());
		send(share);
		IntentForResult auth = shadowOf(share).getNextStartedActivityForResult();
		// Counted after send but before the sign-in is answered, so the tweet can only come after
		// sign-in.
		int tweets = StubService.taken("tencent_weibo").size();
		SignIn.answer(share, auth.intent, SignIn.grant(auth.intent, "qq_fan"));
		TestSupport.until(() -> server.socialBindings().size() == 2 && StubService.taken("tencent_weibo").size() > tweets);
		assertBinding("5", "qq_fan");
		JSONObject tweet = last(StubService.taken("tencent_weibo"));
		assertEquals(TEXT, tweet.getString("content"));
		// The tweet's picture is a file on the test server.
		assertEquals(server.host() + "/files/recipe101.png", tweet.getString("pic_url"));

		// QZone: the link goes as its own field; the screen closes while QZone signs in
		openPanel()[3].performClick();
		share = Robolectric.buildActivity(ShareToSNSActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals("推荐【原味戚风蛋糕】", ((EditText) share.findViewById(R.id.share_edittext_content)).getText().toString());
		send(share);
		// QZone's screen closes right away and its sign-in is started from the detail screen, so
		// the grant goes to that intent without an answer call.
		assertTrue(share.isFinishing());
		int shares = StubService.taken("qzone").size();
		SignIn.grant(shadowOf(detail).getNextStartedActivity(), "zone_fan");
		TestSupport.until(() -> server.socialBindings().size() == 3 && StubService.taken("qzone").size() > shares);
		assertBinding("2", "zone_fan");
		JSONObject post = last(StubService.taken("qzone"));
		assertEquals("推荐【原味戚风蛋糕】", post.getString("summary"));
		assertEquals("http://www.recipesite.example/cookbook/101.html", post.getString("url"));

		// Evernote: signs in, then saves the recipe as a note; nothing goes to the server
		int notes = StubService.taken("evernote").size();
		openPanel()[2].performClick();
		SignIn.grant(shadowOf(detail).getNextStartedActivity(), "note_fan");
		TestSupport.until(() -> StubService.taken("evernote").size() > notes);
		JSONObject note = last(StubService.taken("evernote"));
		assertEquals("原味戚风蛋糕", note.getString("title"));
		assertTrue(note.getString("content").contains("主料：低筋面粉"));
		// Still three bindings, so no binding was reported for Evernote.
		assertEquals(3, server.socialBindings().size());

		ImageButton[] icons = openPanel();
		assertEquals(R.drawable.share_tencentweibo_bind, shown(icons[1]));
		assertEquals(R.drawable.share_evernote_bind, shown(icons[2]));
		assertEquals(R.drawable.share_qzone_bind, shown(icons[3]));
	}

	/** Presses "发送" in the title bar. */
	private static void send(Activity share) {
		((ViewGroup) share.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
	}

	private void assertBinding(String channel, String nick) {
		Map<String, String> binding = last(server.socialBindings());
		assertEquals(channel, binding.get("channel"));
		assertEquals(nick, binding.get("nick"));
	}

	private static <T> T last(List<T> list) {
		// Fails with an exception on an empty list.
		return list.get(list.size() - 1);
	}
}
