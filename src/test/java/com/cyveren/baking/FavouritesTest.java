/*
 * Follows the logged-in favourites tab through one session. It loads the first page, opens a row
 * and cancels a favourite from the long-press menu. It adds a favourite from a recipe detail,
 * pulls to refresh after a removal on the server, then logs out and back in. Rows are read through
 * the fragment's adapter and compared with recipe names top down. logIn and rows are
 * package-visible for reuse, and tearDown takes the kept controller through pause, stop and
 * destroy.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.fragment.FavorFragment;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.lib.net.Protocol;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.LoginManager;
import com.cyveren.stub.BakingServer;
import com.cyveren.user.LoginModel;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import java.util.ArrayList;
import java.util.Arrays;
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

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	/**
	 * The names of recipes 101, 105, 102 and 108, as the steps below show: cancelling 105 removes
	 * BROWNIE and leaves 101 and 102.
	 */
	private static final String CHIFFON = "原味戚风蛋糕", BROWNIE = "巧克力布朗尼", COOKIE = "黄油曲奇", MUFFIN = "香蕉核桃麦芬";
	private BakingServer server;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@After
	public void tearDown() {
		// controller stays null if a test fails before the screen is built.
		if (controller != null) controller.pause().stop().destroy();
	}

	/** Logs in as LoginActivity does: LoginModel, then LoginManager on the main thread. */
	static void logIn(String email, String password) {
		// A one-element array lets the anonymous listener set a flag that the lambda below reads.
		boolean[] done = new boolean[1];
		new LoginModel(RuntimeEnvironment.getApplication(), email, password, new LoginModel.LoginListener() {
			public void onSuccess(String userId) {
				done[0] = true;
			}

			public void onFailed(String message) {
			}
		}).login();
		TestSupport.until(() -> done[0]);
		// Runs only after onSuccess has set the flag.
		LoginManager.logInManager();
	}

	@Test
	public void favouritesListRefreshOpenCancelAndFollowLogin() {
		logIn("sweet@example.com", "sweet123");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.bottom_favor_cointer).performClick();
		FavorFragment favor = (FavorFragment) main.getSupportFragmentManager().findFragmentById(R.id.favor_fragment);
		TestSupport.until(() -> rows(favor).equals(Arrays.asList(CHIFFON, BROWNIE, COOKIE)));
		// Logged in as 1002, the first request path is exactly /user/favorites/1002/0/15.
		assertTrue(server.requests().contains("/user/favorites/1002/0/15"));
		ListView list = favor.listView;

		// a row opens the detail
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(RecipeDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(101, ((Recipe) open.getSerializableExtra("recipe")).cook_id);
		// The detail is told the recipe is already liked (state 1).
		assertEquals(1, open.getIntExtra("recipe_like_state", 0));

		// long press, "cancel favourite" on 105
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + 1, 0);
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "\u67e5\u770b", "\u53d6\u6d88\u6536\u85cf" }, shadowOf(menu).getItems());
		// The menu must have exactly these two items; item 1 is clicked.
		shadowOf(menu).clickOnItem(1);
		TestSupport.until(() -> rows(favor).equals(Arrays.asList(CHIFFON, COOKIE)));
		// The server's remaining favourites for 1002 are 101 and 102, in that order.
		assertEquals(Arrays.asList(101, 102), server.favourites("1002"));

		// a favourite added in the detail goes on top
		RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class,
				new Intent(main, RecipeDetailActivity.class).putExtra("recipe_id", "108")).setup().get();
		TestSupport.until(() -> ((TextView) detail.findViewById(R.id.recipe_name)).length() > 0);
		// The favourite button is pressed only once the recipe name has loaded.
		detail.findViewById(R.id.bar_recipe_favor_layout).performClick();
		TestSupport.until(() -> rows(favor).equals(Arrays.asList(MUFFIN, CHIFFON, COOKIE)));
		detail.finish();

		// pull to refresh reloads what the server holds
		boolean[] gone = new boolean[1];
		WebAPI.getCancelFavorite(main, "1002", 102).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			public void onResult(Bean b) {
				gone[0] = true;
			}

			public void onException(Exception e) {
			}
		});
		TestSupport.until(() -> gone[0]);
		pull(list);
		TestSupport.until(() -> rows(favor).equals(Arrays.asList(MUFFIN, CHIFFON)));

		// logging out clears the list, logging in reloads it
		main.findViewById(R.id.bottom_more_cointer).performClick();
		main.findViewById(R.id.setting_user_info_layout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.until(() -> favor.adapter.getCount() == 0);
		logIn("sweet@example.com", "sweet123");
		TestSupport.until(() -> rows(favor).equals(Arrays.asList(MUFFIN, CHIFFON)));
	}

	/**
	 * A pull-down gesture: touch at y 10, drag to 300 and then 700, and lift, with events 100 ms
	 * apart. dispatchTouchEvent lets the list's own touch handling see them.
	 */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 700, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	/** The names the rows show, top down. */
	static List<String> rows(FavorFragment favor) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < favor.adapter.getCount(); i++) {
			// A fresh view is built for each position, so every adapter item is read whether or
			// not it is on screen.
			View row = favor.adapter.getView(i, null, favor.listView);
			names.add(((TextView) row.findViewById(R.id.recipe_listitem_name)).getText().toString());
		}
		return names;
	}
}
