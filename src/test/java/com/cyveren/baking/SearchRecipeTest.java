/*
 * Drives the search flow against the test server reset in setUp. A blank query on MainActivity's
 * home fragment must give a toast and start no activity, while a padded one must reach
 * SearchRecipeActivity trimmed in the "keyword" extra. The test then waits for a first page of ten
 * rows, taps the footer's load-more item to get an eleventh and expects the footer gone. It opens
 * the first row's detail and, for a keyword with no matches, checks the footer's no-data text.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyveren.recipe.bean.RecipeList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchRecipeTest {
	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void searchBoxListsMatchesPageByPageAndOpensDetail() {
		// a device starts in touch mode, where a list keeps no selection that would scroll it to the footer
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View home = main.getSupportFragmentManager().findFragmentById(R.id.recipe_fragment).getView();
		EditText box = (EditText) home.findViewById(R.id.search_edittext);
		// Two spaces only: the query is trimmed before the empty check, so this must be refused
		// just like an empty box.
		box.setText("  ");
		home.findViewById(R.id.search_btn).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		// The refusal starts nothing, so no intent is queued on the activity's shadow.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Padding on both sides must be trimmed off before the keyword goes into the intent.
		box.setText(" 糖 ");
		home.findViewById(R.id.search_btn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("糖", intent.getStringExtra("keyword"));
		SearchRecipeActivity search = Robolectric.buildActivity(SearchRecipeActivity.class, intent).setup().get();
		// until() idles the main looper between polls, so replies handed over from the network
		// thread reach the adapter.
		TestSupport.until(() -> search.adapter.getCount() == 10);
		search.footer.findViewById(R.id.more_items).performClick();
		TestSupport.until(() -> search.adapter.getCount() == 11);
		// After the second page the footer is removed, so no further load can be triggered from
		// the list.
		assertEquals(0, search.listView.getFooterViewsCount());

		// Position 0 with no view; the started intent must carry the first result, expected here
		// with cook_id 112.
		search.listView.performItemClick(null, 0, 0);
		RecipeList.Recipe opened = (RecipeList.Recipe) shadowOf(search).getNextStartedActivity()
				.getSerializableExtra("recipe");
		assertEquals(112, opened.cook_id);

		SearchRecipeActivity none = Robolectric
				.buildActivity(SearchRecipeActivity.class, new Intent().putExtra("keyword", "黄瓜")).setup().get();
		TextView noData = (TextView) none.footer.findViewById(R.id.no_data_text);
		// The no-data text only becomes shown once the empty reply has been handled, hence the
		// wait rather than an immediate check.
		TestSupport.until(() -> noData.isShown());
		assertEquals("没有找到符合条件的食材或菜谱", noData.getText().toString());
		// Only MainActivity is held in a controller, so it is the one taken through its closing
		// calls here.
		controller.pause().stop().destroy();
	}
}
