/*
 * Exercises the shopping list kept by IngredientsListRespository, which setUp and tearDown empty
 * so each test starts and ends with no stored recipes. Recipes are added through
 * RecipeDetailActivity's shopping-list button, and the shopping tab is left and reopened so its
 * cards page shows them. The test crosses out an ingredient, flips to the merged-ingredient page
 * and back, opens a detail from a card header, deletes one card and clears the rest through a
 * confirmation dialog. The helpers reach both pages through the private "pages" list of the
 * fragment in R.id.shopping_list_fragment and build card views straight from each page's adapter.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.fragment.ShoppingListIngredientPageFragment;
import com.cyveren.fragment.ShoppingListThumbPageFragment;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipeframe.repository.IngredientsListRespository;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {
	/**
	 * Kept so tearDown can take the activity through pause, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.server();
		// Emptying before setup means MainActivity's first load finds nothing stored.
		IngredientsListRespository.getInstance(RuntimeEnvironment.getApplication()).deleteRecipes();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void tearDown() {
		IngredientsListRespository.getInstance(RuntimeEnvironment.getApplication()).deleteRecipes();
		controller.pause().stop().destroy();
	}

	@Test
	public void cardsCrossOutSwitchDeleteAndClear() {
		main.findViewById(R.id.bottom_shopping_list_cointer).performClick();
		// With nothing stored, the empty-state view is visible on the shopping tab.
		assertEquals(View.VISIBLE, main.findViewById(R.id.shopping_no_data).getVisibility());

		addFromDetail("101");
		addFromDetail("102");
		// Switching to the recipe tab and back is what makes the shopping tab show the two recipes
		// just added from the detail screens.
		main.findViewById(R.id.bottom_reicpe_cointer).performClick();
		main.findViewById(R.id.bottom_shopping_list_cointer).performClick();
		// A condition that is true at once still makes until() idle the main looper once, flushing
		// work posted by the tab switch.
		TestSupport.until(() -> true);
		assertEquals(View.GONE, main.findViewById(R.id.shopping_no_data).getVisibility());
		ListView cards = list(ShoppingListThumbPageFragment.class);
		// Position 0 is the first recipe added (101) and position 1 the second (102); the header,
		// delete and name checks below depend on that order.
		assertEquals(2, cards.getAdapter().getCount());
		assertEquals("原味戚风蛋糕", text(card(cards, 0), R.id.shopping_list_thumb_recipe_name));

		// cross out the first major ingredient of the chiffon cake; it stays crossed out
		View flour = ((ViewGroup) card(cards, 0).findViewById(R.id.shopping_list_thumb_major_layout)).getChildAt(0);
		// Tapping the ingredient row toggles its strike line on.
		flour.findViewById(R.id.shopping_thumb_ingredient_layout).performClick();
		assertEquals(View.VISIBLE, flour.findViewById(R.id.shopping_thumb_delete_line).getVisibility());

		// the switch shows the merged page: the crossed-out item is in the last group
		View switchButton = main.findViewById(R.id.title_switch_btn);
		switchButton.performClick();
		TestSupport.until(() -> true);
		ListView merged = list(ShoppingListIngredientPageFragment.class);
		// The switch hides the cards page rather than removing it, which is why its ListView can
		// be used again after switching back.
		assertTrue(fragment(ShoppingListThumbPageFragment.class).isHidden());
		View all = card(merged, 0);
		// The merged page has a single card covering every recipe; its header counts them, here 2.
		assertEquals("2道菜所需食材", text(all, R.id.shopping_list_thumb_recipe_name));
		ViewGroup crossed = (ViewGroup) all.findViewById(R.id.shopping_list_thumb_delete_layout);
		// Only the one crossed-out ingredient is in the crossed-out group.
		assertEquals(1, crossed.getChildCount());
		assertEquals("低筋面粉", text(crossed.getChildAt(0), R.id.shopping_thumb_ingredient_name));
		switchButton.performClick();
		TestSupport.until(() -> true);
		assertTrue(fragment(ShoppingListIngredientPageFragment.class).isHidden());
		// A fresh row view from the adapter, so the strike line must come from the stored state,
		// not from the view tapped earlier.
		View kept = ((ViewGroup) card(cards, 0).findViewById(R.id.shopping_list_thumb_major_layout)).getChildAt(0);
		assertEquals(View.VISIBLE, kept.findViewById(R.id.shopping_thumb_delete_line).getVisibility());

		// the card's header opens the detail
		card(cards, 1).findViewById(R.id.shopping_list_thumb_recipe_layout).performClick();
		// Read from the application's shadow, which records activity starts made from any context.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RecipeDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(102, ((Recipe) open.getSerializableExtra("recipe")).cook_id);

		// the delete icon removes one recipe
		card(cards, 0).findViewById(R.id.shopping_list_thumb_delete).performClick();
		TestSupport.until(() -> true);
		assertEquals(1, cards.getAdapter().getCount());
		assertEquals("黄油曲奇", text(card(cards, 0), R.id.shopping_list_thumb_recipe_name));

		// clear all asks first
		main.findViewById(R.id.title_clear_btn).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Showing the dialog alone removes nothing; the count stays 1 until the positive button is
		// pressed.
		assertEquals(1, cards.getAdapter().getCount());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.until(() -> true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.shopping_no_data).getVisibility());
		// The repository itself is emptied, not only the list on screen.
		assertEquals(0, IngredientsListRespository.getInstance(main).getRecipes().size());
	}

	/** Opens the detail of a recipe and taps its shopping-list button. */
	private void addFromDetail(String id) {
		// The detail loads its recipe asynchronously; waiting until the name is filled makes the
		// button act on a loaded recipe, and finish() closes the screen afterwards.
		RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class,
				new Intent(main, RecipeDetailActivity.class).putExtra("recipe_id", id)).setup().get();
		TestSupport.until(() -> text(detail.getWindow().getDecorView(), R.id.recipe_name).length() > 0);
		detail.findViewById(R.id.bar_recipe_shopping_list_layout).performClick();
		detail.finish();
	}

	/** The two pages ShoppingListFragment added: 0 cards, 1 merged ingredients. */
	private Fragment fragment(Class<?> type) {
		// Index 0 is the cards page and every other type maps to 1, the merged page, so this
		// depends on the order of that private list.
		List<Fragment> pages = ReflectionHelpers.getField(
				main.getSupportFragmentManager().findFragmentById(R.id.shopping_list_fragment), "pages");
		return pages.get(type == ShoppingListThumbPageFragment.class ? 0 : 1);
	}

	private ListView list(Class<?> page) {
		return (ListView) fragment(page).getView().findViewById(R.id.shopping_page_listview);
	}

	private static View card(ListView list, int position) {
		// A null convertView makes the adapter build a new row on each call, so what is read
		// reflects the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
