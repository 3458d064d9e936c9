/*
 * Starts MainActivity against the test server with native graphics, so the view tree really draws
 * into a bitmap. It waits three seconds of wall time while until() keeps idling the main looper,
 * letting server replies reach the screen, then walks and draws the decor view. Nothing is
 * asserted; the output is for a person to look at.
 */
package com.cyveren.baking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would: MainActivity under Robolectric against the stand-in web service. It prints the
 * texts the main screen shows and writes target/main-screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSupport.server();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A wall-clock deadline used as the until() condition, so the looper keeps being idled for
		// the whole three seconds.
		long shown = System.currentTimeMillis() + 3000;
		TestSupport.until(() -> System.currentTimeMillis() > shown);
		View root = activity.getWindow().getDecorView();
		print(root);
		// Sized from the decor view's laid-out width and height; ARGB_8888 keeps full colour for
		// the PNG.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/main-screen.png");
	}

	private static void print(View view) {
		// isShown() also checks every ancestor, so a hidden view ends the walk for its whole
		// subtree.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			// Depth-first in child index order, so the printed texts follow the layout's order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
