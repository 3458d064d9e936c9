/*
 * Drives the magazine screens against the stub server from TestSupport.server. The course list on
 * the main screen launches MagazineDetailActivity, whose title-bar containers hold a previous
 * button, a next button or both, depending on where the article sits in the list. The open helper
 * builds each launched detail screen from its intent, waits for its WebView to receive HTML and
 * checks for a heading in it, and buttons counts a container's children. A second test gives the
 * detail screen one article it cannot read and expects the screen to close with a toast.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.cyveren.baking.bean.Blogs;
import com.cyveren.stub.BakingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MagazineTest {
	/**
	 * Set anew before each test; the unreadable-article test builds its URL from this server's
	 * host.
	 */
	private BakingServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@Test
	public void coursesOpenArticlesThatStepToTheirNeighbours() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Clicking right_layout switches to the course list, where the stub server's data is
		// expected to give four rows.
		main.findViewById(R.id.right_layout).performClick();
		TestSupport.until(() -> true);
		ListView courses = (ListView) main.findViewById(R.id.blog_listview);
		assertTrue(courses.isShown());
		assertEquals(4, courses.getAdapter().getCount());

		// Position 0 is the first course, so its left container must stay empty because there is
		// no earlier article.
		courses.performItemClick(null, 0, 0);
		MagazineDetailActivity first = open(shadowOf(main).getNextStartedActivity(), "认识烤箱");
		assertEquals(0, buttons(first, R.id.title_bar_left_container));
		((ViewGroup) first.findViewById(R.id.title_bar_right_container)).getChildAt(0).performClick();
		assertTrue(first.isFinishing());
		MagazineDetailActivity second = open(shadowOf(first).getNextStartedActivity(), "面粉的选择");
		// The second article has a neighbour on each side, so each container holds one button.
		assertEquals(1, buttons(second, R.id.title_bar_left_container));
		assertEquals(1, buttons(second, R.id.title_bar_right_container));

		// Position 3 is the last of the four rows, so its right container is empty and its left
		// button leads back to the third course.
		courses.performItemClick(null, 3, 0);
		MagazineDetailActivity last = open(shadowOf(main).getNextStartedActivity(), "面包的发酵");
		assertEquals(0, buttons(last, R.id.title_bar_right_container));
		((ViewGroup) last.findViewById(R.id.title_bar_left_container)).getChildAt(0).performClick();
		open(shadowOf(last).getNextStartedActivity(), "打发蛋白");
		// Takes the main screen through the rest of its lifecycle so it is not left resumed when
		// the next test starts.
		controller.pause().stop().destroy();
	}

	@Test
	public void anArticleThatCannotBeReadClosesWithAToast() {
		// The MAGAZINE_URL extra is a Blogs list rather than a string, and its single entry points
		// at a server path this test expects to fail.
		Blogs blogs = new Blogs();
		blogs.blogs.add(new Blogs.Blog());
		blogs.blogs.get(0).url = server.host() + "/magazine/9";
		MagazineDetailActivity article = Robolectric.buildActivity(MagazineDetailActivity.class,
				new Intent().putExtra("MAGAZINE_URL", blogs)).setup().get();
		// Waits until the failure has made the screen finish; the error toast must then be the
		// latest toast shown.
		TestSupport.until(() -> article.isFinishing());
		assertEquals("读取画报失败，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Waits on loadDataWithBaseURL rather than on a plain URL load, because the detail screen is
	 * expected to fetch the page itself and hand its HTML to the WebView; the heading check reads
	 * that HTML.
	 */
	private static MagazineDetailActivity open(Intent intent, String heading) {
		MagazineDetailActivity article = Robolectric.buildActivity(MagazineDetailActivity.class, intent).setup().get();
		WebView web = (WebView) article.findViewById(R.id.magazine_detail_webview);
		TestSupport.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(heading));
		return article;
	}

	private static int buttons(MagazineDetailActivity article, int container) {
		return ((ViewGroup) article.findViewById(container)).getChildCount();
	}
}
