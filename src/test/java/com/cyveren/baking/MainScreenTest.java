/*
 * Checks the main screen's bottom tab bar. Each tab click leaves exactly one of four tab fragments
 * unhidden, and the shared title bar is gone for the home and shopping-list tabs but shows a tab
 * name otherwise. The favourites tab needs a signed-in user: with no user, the tap starts
 * LoginActivity and the current tab stays shown; after LoginModel signs in against the stub
 * server, the same tap switches tabs. Further tests open a tab from the tab_bar_index extra and
 * check that recreating the screen does not duplicate the pages in its fragment containers.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyveren.user.LoginModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() {
		// The returned server is not kept; the call is made only so the stub server the screen
		// talks to is set up.
		TestSupport.server();
	}

	@Test
	public void tabsSwitchFragmentsAndTitles() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// With an always-true condition, this call stands only for whatever TestSupport.until does
		// before its first check.
		TestSupport.until(() -> true);
		assertShown(main, R.id.recipe_fragment);
		assertEquals(View.GONE, main.findViewById(R.id.main_title).getVisibility());

		main.findViewById(R.id.bottom_more_cointer).performClick();
		TestSupport.until(() -> true);
		assertShown(main, R.id.more_fragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_title).getVisibility());
		assertEquals("更多", ((TextView) main.findViewById(R.id.title_mine_name)).getText().toString());

		main.findViewById(R.id.bottom_shopping_list_cointer).performClick();
		TestSupport.until(() -> true);
		assertShown(main, R.id.shopping_list_fragment);
		assertEquals(View.GONE, main.findViewById(R.id.main_title).getVisibility());

		// No user is signed in yet, so this tap starts the login screen instead of switching, and
		// the shopping-list tab stays shown.
		main.findViewById(R.id.bottom_favor_cointer).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertShown(main, R.id.shopping_list_fragment);

		// A one-slot array lets the anonymous listener set a flag that the lambda below can read,
		// since captured locals must be effectively final.
		boolean[] in = new boolean[1];
		new LoginModel(main, "sweet@example.com", "sweet123", new LoginModel.LoginListener() {
			public void onSuccess(String userId) {
				in[0] = true;
			}

			// onFailed does nothing, so after a failed login the flag stays false and the wait
			// below does not end by itself.
			public void onFailed(String message) {
			}
		}).login();
		TestSupport.until(() -> in[0]);
		main.findViewById(R.id.bottom_favor_cointer).performClick();
		TestSupport.until(() -> true);
		assertShown(main, R.id.favor_fragment);
		assertEquals("\u6536\u85cf", ((TextView) main.findViewById(R.id.title_mine_name)).getText().toString());

		main.findViewById(R.id.bottom_reicpe_cointer).performClick();
		TestSupport.until(() -> true);
		assertShown(main, R.id.recipe_fragment);
		assertEquals(View.GONE, main.findViewById(R.id.main_title).getVisibility());
		controller.pause().stop().destroy();
	}

	@Test
	public void tabIndexExtraOpensThatTab() {
		// Index 4 selects the More tab, the same one the bottom_more_cointer tap shows in the test
		// above.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_bar_index", 4);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestSupport.until(() -> true);
		assertShown(main, R.id.more_fragment);
		assertEquals("更多", ((TextView) main.findViewById(R.id.title_mine_name)).getText().toString());
	}

	/** A rotation restores the pages with the screen; the home and shopping-list tabs still hold one pair each. */
	@Test
	public void recreatedScreenKeepsOnePairOfPages() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.until(() -> true);
		// recreate() destroys the screen and builds a new one from its saved state, as a rotation
		// does, so the fragment manager restores the tab fragments.
		MainActivity main = controller.recreate().get();
		TestSupport.until(() -> true);
		// A count above two would mean the recreated screen added its pages again on top of the
		// restored ones.
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.recipe_fragment_container)).getChildCount());
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.shopping_list_fragment_container)).getChildCount());
		controller.pause().stop().destroy();
	}

	private static void assertShown(MainActivity main, int shown) {
		for (int id : new int[] { R.id.recipe_fragment, R.id.favor_fragment, R.id.shopping_list_fragment,
				R.id.more_fragment }) {
			// Each fragment must be visible exactly when it is the one named; for more_fragment,
			// the other three must report isHidden true. findFragmentById must find all four ids,
			// or the call on null ends the test with an error.
			assertEquals(id == shown, !main.getSupportFragmentManager().findFragmentById(id).isHidden());
		}
	}
}
