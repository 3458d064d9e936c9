/*
 * Tests RecommendAppsActivity against the stub server. The app list loads fifteen rows at a time
 * behind a footer that fetches more, and a pager of promo pages has one navigation dot per page,
 * with the focused drawable following the current page. The download button opens an installed
 * app's link, otherwise its download URL, and asks first when on mobile data. With
 * promoOnEveryPage, the second list page also brings promos, and only the pages not already shown
 * are added. loadedImages counts loaded images across the pager's children, and dot reads which
 * resource a dot's image came from.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyveren.lib.view.ViewPager;
import com.cyveren.stub.BakingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecommendAppsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BakingServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@Test
	public void listPagesByFifteenAndPromoDotsFollowThePager() {
		RecommendAppsActivity screen = Robolectric.buildActivity(RecommendAppsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.app_list);
		// 15 + 1 is the first fifteen apps plus the footer view, which ListView counts too.
		TestSupport.until(() -> list.getCount() == 15 + 1);
		screen.footer.findViewById(R.id.more_items).performClick();
		// 17 means two more apps arrived and the footer was removed, as the next line checks.
		TestSupport.until(() -> list.getCount() == 17);
		assertEquals(0, list.getFooterViewsCount());

		ViewPager pager = (ViewPager) screen.findViewById(R.id.app_view_pager);
		ViewGroup dots = (ViewGroup) screen.findViewById(R.id.app_navigation_container);
		// Two promo pages, with one dot for each.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, dots.getChildCount());
		// Waits until three of the left and right image slots across the pager's children have
		// loaded.
		TestSupport.until(() -> loadedImages(pager) == 3);
		// Moving to page 1 must move the focused drawable from dot 0 to dot 1.
		pager.setCurrentItem(1);
		assertEquals(R.drawable.recommend_app_point, dot(dots, 0));
		assertEquals(R.drawable.recommend_app_point_focus, dot(dots, 1));
	}

	@Test
	public void aLaterPageWithPromosAddsOnlyTheMissingPages() {
		server.promoOnEveryPage();
		RecommendAppsActivity screen = Robolectric.buildActivity(RecommendAppsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.app_list);
		TestSupport.until(() -> list.getCount() == 15 + 1);
		screen.footer.findViewById(R.id.more_items).performClick();
		TestSupport.until(() -> list.getCount() == 17);
		// Three pages, not two plus every promo of the second list page, because only the missing
		// pages are added.
		assertEquals(3, ((ViewPager) screen.findViewById(R.id.app_view_pager)).getAdapter().getCount());
		assertEquals(3, ((ViewGroup) screen.findViewById(R.id.app_navigation_container)).getChildCount());
	}

	@Test
	public void downloadOpensTheAppOrItsUrlAskingFirstOffWifi() {
		RecommendAppsActivity screen = Robolectric.buildActivity(RecommendAppsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.app_list);
		TestSupport.until(() -> list.getCount() > 1);
		// getView builds row 0 straight from the adapter, so its button works without the row
		// being on screen; the same row is tapped three times.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.app_btndownload).performClick();
		assertEquals("exampleapp2001://open", shadowOf(app).getNextStartedActivity().getDataString());

		// From here the app's own link resolves to nothing, and the http download URL goes to the
		// registered browser.
		PushTest.onlyBrowserInstalled();
		row.findViewById(R.id.app_btndownload).performClick();
		assertEquals(server.host() + "/files/partner-app.apk", shadowOf(app).getNextStartedActivity().getDataString());

		// On mobile data the tap only asks: a dialog naming the app appears, and nothing starts
		// until its positive button is clicked.
		TestSupport.network(ConnectivityManager.TYPE_MOBILE);
		row.findViewById(R.id.app_btndownload).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认下载家常菜谱？", shadowOf(ask).getMessage());
		assertNull(shadowOf(app).getNextStartedActivity());
		StartUpTest.click(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(server.host() + "/files/partner-app.apk", shadowOf(app).getNextStartedActivity().getDataString());
	}

	private static int loadedImages(ViewGroup pager) {
		int n = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			for (int id : new int[] { R.id.app_viewpager_image_left, R.id.app_viewpager_image_right }) {
				n += PushTest.loaded((ImageView) pager.getChildAt(i).findViewById(id)) ? 1 : 0;
			}
		}
		return n;
	}

	private static int dot(ViewGroup dots, int i) {
		// Reads which resource the dot's image was created from, so the test can tell point from
		// point_focus.
		return shadowOf(((ImageView) dots.getChildAt(i).findViewById(R.id.home_navigation_item_image)).getDrawable())
				.getCreatedFromResId();
	}
}
