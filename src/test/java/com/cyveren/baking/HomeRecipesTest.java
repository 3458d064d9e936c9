/*
 * Drives the home recipe list. It loads a first page of 10, loads two more when the last row is
 * selected and reloads on pull to refresh. It switches the order through the menu popup, uses the
 * footer's load-more button and opens a recipe. HomeFragment's child list fragment is read by
 * reflection, and its recipes, listView and footer fields are checked directly.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyveren.fragment.HomeFragment;
import com.cyveren.fragment.HomePageRecipeFragment;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.stub.BakingServer;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeRecipesTest {
	private BakingServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@Test
	public void homeListPagesOrdersRefreshesAndOpensDetail() {
		// a device starts in touch mode, where the pull header is the first visible row
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.recipe_fragment);
		// The test depends on the private field name recipeFragment.
		HomePageRecipeFragment page = ReflectionHelpers.getField(home, "recipeFragment");
		TestSupport.until(() -> page.recipes.size() == 10);
		// The default order puts recipe 112 first.
		assertEquals(112, page.recipes.get(0).cook_id);

		// Selecting the last row loads the next page, 12 recipes in all, after which the footer is
		// GONE.
		page.listView.setSelection(page.listView.getCount() - 1);
		TestSupport.until(() -> page.recipes.size() == 12);
		assertEquals(View.GONE, page.footer.getVisibility());

		page.listView.setSelection(0);
		TestSupport.until(() -> page.listView.getFirstVisiblePosition() == 0);
		// Counts the earlier first-page requests, so the refresh can be shown to send exactly one
		// more.
		int asked = Collections.frequency(server.requests(), "/recipe/tagsearch/0/10");
		pull(page);
		// The refresh goes back to the first page of 10 and drops the two loaded later.
		TestSupport.until(() -> page.recipes.size() == 10);
		assertEquals(asked + 1, Collections.frequency(server.requests(), "/recipe/tagsearch/0/10"));

		home.getView().findViewById(R.id.left_layout).performClick();
		assertTrue(home.menuPopup.isShowing());
		// Choosing the hot order closes the popup and reloads a first page headed by recipe 105.
		home.menuPopup.getContentView().findViewById(R.id.chose_hot_button).performClick();
		assertFalse(home.menuPopup.isShowing());
		TestSupport.until(() -> page.recipes.size() == 10 && page.recipes.get(0).cook_id == 105);
		page.footer.findViewById(R.id.more_items).performClick();
		TestSupport.until(() -> page.recipes.size() == 12);

		// Position 1 opens recipe 105, the first recipe, because position 0 is the pull header.
		page.listView.performItemClick(null, 1, 0);
		RecipeList.Recipe opened = (RecipeList.Recipe) shadowOf(main).getNextStartedActivity()
				.getSerializableExtra("recipe");
		assertEquals(105, opened.cook_id);
		controller.pause().stop().destroy();
	}

	/**
	 * Sends down, move and up straight to onTouchEvent, dragging from y 10 to 400.
	 */
	private static void pull(HomePageRecipeFragment page) {
		long t = SystemClock.uptimeMillis();
		page.listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		page.listView.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		page.listView.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
	}
}
