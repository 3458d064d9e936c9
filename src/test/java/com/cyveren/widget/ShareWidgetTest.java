/*
 * Shows the share panel in a plain activity and checks that the first row of its icon container
 * holds four icons of equal width inside the screen width.
 */
package com.cyveren.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyveren.baking.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Native graphics give the icons' button backgrounds their nine-patch padding, as a device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ShareWidgetTest {
	@Test
	public void theFourShareIconsFitTheScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShareWidget panel = (ShareWidget) View.inflate(activity, R.layout.v_share_widget, null);
		activity.setContentView(panel);
		panel.setActivity(activity);
		panel.show();
		// Idles the main looper so that pending work, such as layout, runs before any sizes are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup row = (ViewGroup) ((ViewGroup) panel.findViewById(R.id.icon_container)).getChildAt(0);
		// The row fills 320 pixels. The last icon must be as wide as the first and end within the
		// row, so none is squeezed or cut off.
		assertEquals(320, row.getWidth());
		assertEquals(row.getChildAt(0).getWidth(), row.getChildAt(3).getWidth());
		assertTrue(row.getChildAt(3).getRight() <= row.getWidth());
	}
}
