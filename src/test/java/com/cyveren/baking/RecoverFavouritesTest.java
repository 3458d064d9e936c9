/*
 * Tests recovery of favourites kept in the old folder on external storage. setUp clears the
 * repository singletons and opens that folder as a Repository. The first test writes recipes 104
 * and 106 there and a recipe into the shopping-list folder beside it, then opens the main screen,
 * which must show a one-time notice and a recovery row on the More tab. Tapping the row needs a
 * signed-in user; after that, the recipes are sent to the server and listed in the favourites tab,
 * hasOldFavor turns false and the shopping list keeps its recipe. With nothing stored, neither the
 * notice nor the row appears.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import com.cyveren.fragment.FavorFragment;
import com.cyveren.lib.repository.Repository;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipeframe.repository.IngredientsListRespository;
import com.cyveren.recipeframe.repository.RecipeRespository;
import com.cyveren.stub.BakingServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecoverFavouritesTest {
	private BakingServer server;
	/** The old favourites folder, as the app's singleton names it. */
	private Repository old;
	private ActivityController<MainActivity> first, second;

	@Before
	public void setUp() {
		server = TestSupport.server();
		// singletons left by an earlier test keep that test's application and folders
		ReflectionHelpers.setStaticField(RecipeRespository.class, "instance", null);
		ReflectionHelpers.setStaticField(IngredientsListRespository.class, "instance", null);
		old = new Repository(Environment.getExternalStorageDirectory() + "/baking/favor/collected/");
	}

	@After
	public void tearDown() {
		old.removeAll();
		IngredientsListRespository.getInstance(RuntimeEnvironment.getApplication()).deleteRecipes();
		// Either controller may be null when a test built only one screen or stopped early, so
		// each is checked before it is finished.
		for (ActivityController<MainActivity> main : Arrays.asList(first, second)) {
			if (main != null) main.pause().stop().destroy();
		}
	}

	@Test
	public void oldFavouritesAreSentAndShowInFavourites() {
		for (int id : new int[] { 104, 106 }) {
			Recipe recipe = new Recipe();
			recipe.cook_id = id;
			old.addEntry(String.valueOf(id), recipe);
		}
		// the old app's shopping list lies beside them
		Recipe toast = new Recipe();
		toast.cook_id = 103;
		// A separate Repository writes to the shopping-list folder, so the test can check
		// afterwards that recovery left recipe 103 on the shopping list.
		new Repository(Environment.getExternalStorageDirectory() + "/baking/ingredientslist/").addEntry("103", toast);
		first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = first.get();
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("在更多中可以找回那些年失去的收藏了！", shadowOf(notice).getMessage().toString());
		// Confirming the notice dismisses it before the More tab is used.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		main.findViewById(R.id.bottom_more_cointer).performClick();
		View row = main.findViewById(R.id.favor_layout);
		assertEquals(View.VISIBLE, row.getVisibility());
		row.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Signs in through the shared FavouritesTest helper, so the same row tap now performs the
		// recovery and hides the row when done.
		FavouritesTest.logIn("baker@example.com", "baking123");
		row.performClick();
		TestSupport.until(() -> row.getVisibility() == View.GONE);
		// The server's list for user 1001 must hold 106 and then 104, the reverse of the order
		// they were written.
		assertEquals(Arrays.asList(106, 104), server.favourites("1001"));
		assertEquals("找回成功", ShadowToast.getTextOfLatestToast());
		FavorFragment favor = (FavorFragment) main.getSupportFragmentManager().findFragmentById(R.id.favor_fragment);
		// rows reads the recipe names shown in the favourites tab, and the wait ends when they
		// match the two recovered recipes.
		TestSupport.until(() -> FavouritesTest.rows(favor).equals(Arrays.asList("葡式蛋挞", "蔓越莓司康")));
		assertFalse(RecipeRespository.getInstance(main).hasOldFavor());
		assertNotNull(IngredientsListRespository.getInstance(main).getRecipe(103));

		// the notice was a one-time one
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		second = Robolectric.buildActivity(MainActivity.class).setup();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nothingToRecoverHidesRowAndNotice() {
		first = Robolectric.buildActivity(MainActivity.class).setup();
		// With no old favourites, no dialog has been shown at all during this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, first.get().findViewById(R.id.favor_layout).getVisibility());
	}
}
