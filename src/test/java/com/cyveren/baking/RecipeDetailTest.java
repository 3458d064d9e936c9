/*
 * Tests RecipeDetailActivity against the stub server. It opens the screen from a bare recipe id,
 * as pushes do, or from a whole Recipe, as lists do, and checks that the screen launches the step
 * and comment screens. It also covers favouring and unfavouring as a signed-in user while the
 * favourites tab follows, adding and removing the recipe on the shopping list up to its limit, and
 * the text-size popup and share panel. openPushed builds the screen and waits for the comment
 * progress view to be gone, which every test takes as the sign that the server reply has been
 * handled. tearDown empties the shopping-list repository after each test.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyveren.fragment.FavorFragment;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipeframe.common.SystemSetting;
import com.cyveren.recipeframe.repository.IngredientsListRespository;
import com.cyveren.stub.BakingServer;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecipeDetailTest {
	private BakingServer server;
	private Application app;

	@Before
	public void setUp() {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		IngredientsListRespository.getInstance(app).deleteRecipes();
	}

	/** Opens as the push service does (a bare id), waits for the recipe from the server. */
	private RecipeDetailActivity openPushed(String id) {
		Intent intent = new Intent(app, RecipeDetailActivity.class).putExtra("recipe_id", id);
		RecipeDetailActivity a = Robolectric.buildActivity(RecipeDetailActivity.class, intent).setup().get();
		TestSupport.until(() -> a.findViewById(R.id.recipe_comment_list_progress).getVisibility() == View.GONE);
		return a;
	}

	@Test
	public void opensFromIdAndFromRecipeAndOpensStepsAndComments() {
		RecipeDetailActivity a = openPushed("105");
		assertEquals("巧克力布朗尼", ((TextView) a.findViewById(R.id.recipe_name)).getText().toString());

		ListView list = (ListView) a.findViewById(R.id.listview);
		// Positions count header views, so adding getHeaderViewsCount to 2 taps the third step
		// row, and the step screen receives 2 as postion.
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
		Intent step = shadowOf(a).getNextStartedActivity();
		assertEquals(RecipeStepActivity.class.getName(), step.getComponent().getClassName());
		assertEquals(2, step.getIntExtra("postion", -1));
		Recipe recipe = (Recipe) step.getSerializableExtra("recipe");
		// The whole recipe travels with the intent; recipe 105 from the stub server has four
		// steps.
		assertEquals(4, recipe.steps.size());

		ViewGroup recents = (ViewGroup) a.findViewById(R.id.comment_list_container_first);
		assertEquals(1, recents.getChildCount()); // 105 has one comment
		recents.getChildAt(0).performClick();
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		// The comment screen gets the recipe id as an int extra, while the push path above passes
		// it as a string.
		assertEquals(105, comments.getIntExtra("recipe_id", 0));

		// As the lists open it: the recipe shows before any reply.
		Intent fromList = new Intent(app, RecipeDetailActivity.class).putExtra("recipe", recipe);
		// Only create() runs, without start or resume, and that alone must be enough for the name
		// check.
		RecipeDetailActivity b = Robolectric.buildActivity(RecipeDetailActivity.class, fromList).create().get();
		assertEquals("巧克力布朗尼", ((TextView) b.findViewById(R.id.recipe_name)).getText().toString());
		TestSupport.until(() -> b.findViewById(R.id.recipe_comment_list_progress).getVisibility() == View.GONE);
	}

	@Test
	public void favourAndUnfavourUpdateTheFavouritesTab() {
		RecipeDetailActivity a = openPushed("103");
		View favor = a.findViewById(R.id.bar_recipe_favor_layout);
		// Nobody is signed in, so the first tap starts LoginActivity instead of favouring.
		favor.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		new LoginModel(app, "sweet@example.com", "sweet123", new LoginModel.LoginListener() {
			public void onSuccess(String userId) {
			}

			public void onFailed(String message) {
			}
		}).login();
		// Sign-in is judged through UserInfo, because both listener methods do nothing.
		TestSupport.until(() -> UserInfo.getInstance(app).hasLogin());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		FavorFragment tab = (FavorFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.favor_fragment);
		// The signed-in user starts with three favourites on the stub server, and the tab
		// adapter's count is the measure from here on.
		TestSupport.until(() -> tab.adapter.getCount() == 3);

		// The favor view from before the login now favours recipe 103, which must appear first in
		// the tab and first in the server's list for user 1002.
		favor.performClick();
		TestSupport.until(() -> tab.adapter.getCount() == 4);
		assertEquals("全麦吐司", ((TextView) tab.adapter.getView(0, null, tab.listView)
				.findViewById(R.id.recipe_listitem_name)).getText().toString());
		assertEquals(103, (int) server.favourites("1002").get(0));

		// A second tap unfavours the recipe, both in the tab and on the server.
		favor.performClick();
		TestSupport.until(() -> tab.adapter.getCount() == 3);
		assertFalse(server.favourites("1002").contains(103));
		main.destroy();
	}

	@Test
	public void shoppingListAddRemoveAndFull() {
		RecipeDetailActivity a = openPushed("101");
		IngredientsListRespository list = IngredientsListRespository.getInstance(app);
		View shopping = a.findViewById(R.id.bar_recipe_shopping_list_layout);
		// Each tap toggles recipe 101 on the shopping list: the first saves it and the second
		// removes it.
		shopping.performClick();
		assertNotNull(list.getRecipe(101));
		shopping.performClick();
		assertNull(list.getRecipe(101));

		Recipe other = new Recipe();
		// Saves blank recipes with rising cook_id until saveRecipe refuses one, which leaves the
		// list full. Tapping afterwards must leave 101 off the list and show the full-list toast.
		while (list.saveRecipe(other)) {
			other.cook_id++;
		}
		shopping.performClick();
		assertNull(list.getRecipe(101));
		assertEquals("购物清单已满，最多保存50个菜谱", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textSizeAndSharePanel() {
		RecipeDetailActivity a = openPushed("101");
		// The text-size control opens a popup, and choosing its largest button must close the
		// popup and store 20 in SystemSetting.
		a.findViewById(R.id.recipe_hide_text_size).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.popup_size_largest_btn).performClick();
		assertFalse(popup.isShowing());
		assertEquals(20, SystemSetting.getInstance(app).getTextSize());
		TextView tips = (TextView) a.findViewById(R.id.recipe_tips);
		// getTextSize returns pixels, so the stored 20 sp is scaled by scaledDensity; at a
		// scaledDensity of 1.5, the tips view must report 30 px, within 0.01.
		assertEquals(20 * app.getResources().getDisplayMetrics().scaledDensity, tips.getTextSize(), 0.01);

		a.findViewById(R.id.bar_recipe_share_layout).performClick();
		View share = a.findViewById(R.id.share_widget);
		assertEquals(View.VISIBLE, share.getVisibility());
		// The share panel holds one child group, and that group holds four children.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.icon_container)).getChildCount());
		assertEquals(4, ((ViewGroup) ((ViewGroup) a.findViewById(R.id.icon_container)).getChildAt(0)).getChildCount());
	}
}
