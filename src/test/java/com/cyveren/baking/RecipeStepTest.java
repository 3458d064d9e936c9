/*
 * Tests RecipeStepActivity, the pager of recipe steps, reached first through
 * RecipeDetailActivity's step list. A hand-built recipe of four steps, the first holding only a
 * space, shows that steps without text get no page and that the pager opens on the tapped step.
 * Other tests check that recreation leaves one fragment in the step container and that a missing
 * recipe extra finishes the screen.
 */
package com.cyveren.baking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.lib.view.ViewPager;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipe.bean.RecipeList.RecipeStep;
import com.cyveren.stub.BakingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecipeStepTest {

	/** The first step has no text, so it gets no page: tapping the third step opens the second page. */
	@Test
	public void opensAtTheTappedStepAmongStepsWithText() {
		BakingServer server = TestSupport.server();
		Recipe recipe = new Recipe();
		recipe.cook_id = 999; // the server refuses it: the detail keeps the recipe it was given
		for (int i = 1; i <= 4; i++) {
			RecipeStep step = new RecipeStep();
			// Step 1's content is a single space, so it counts as having no text, while steps 2 to
			// 4 get numbered text and each gets an image on the stub server.
			step.content = i == 1 ? " " : "第" + i + "步";
			step.image = server.host() + "/files/step" + i + ".png";
			recipe.steps.add(step);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeDetailActivity.class);
		RecipeDetailActivity detail = Robolectric
				.buildActivity(RecipeDetailActivity.class, intent.putExtra("recipe", recipe)).setup().get();
		TestSupport.until(() -> detail.findViewById(R.id.recipe_comment_list_progress).getVisibility() == View.GONE);
		ListView list = (ListView) detail.findViewById(R.id.listview);
		// Tapping the third row, index 2 after the headers, passes postion 2. With step 1 dropped,
		// that step sits at page 1 of 3.
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);

		RecipeStepActivity steps = Robolectric
				.buildActivity(RecipeStepActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) steps.findViewById(R.id.step_list_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		View page = null;
		// The page is picked by its step_count text, not by child index. That text is the step's
		// number in the recipe, 3, while its page index is 1, and if no child matches, page stays
		// null and the next line fails.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView count = (TextView) pager.getChildAt(i).findViewById(R.id.step_count);
			if (count.getText().toString().equals("3")) {
				page = pager.getChildAt(i);
			}
		}
		assertEquals("第3步", ((TextView) page.findViewById(R.id.step_text)).getText().toString());
		ImageView image = (ImageView) page.findViewById(R.id.step_image);
		// Waits until the stub server's image has been set on the step view as a BitmapDrawable.
		TestSupport.until(() -> image.getDrawable() instanceof BitmapDrawable);
		assertTrue(image.isShown());
	}

	/** After a recreation (a rotation) the container holds the restored step fragment alone. */
	@Test
	public void recreationKeepsOneStepFragment() {
		Recipe recipe = new Recipe();
		recipe.steps.add(new RecipeStep());
		recipe.steps.get(0).content = "打发蛋白";
		ActivityController<RecipeStepActivity> steps = Robolectric
				.buildActivity(RecipeStepActivity.class, new Intent().putExtra("recipe", recipe)).setup().recreate();
		assertEquals(1, ((ViewGroup) steps.get().findViewById(R.id.list_container)).getChildCount());
	}

	@Test
	public void noRecipeClosesTheScreen() {
		// Only a position is given with no recipe extra, so setup() must already have finished the
		// screen.
		Intent intent = new Intent().putExtra("postion", 1);
		assertTrue(Robolectric.buildActivity(RecipeStepActivity.class, intent).setup().get().isFinishing());
	}
}
