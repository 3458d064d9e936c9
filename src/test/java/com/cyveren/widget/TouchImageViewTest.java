/*
 * Feeds TouchImageView made-up one- and two-finger touch events and reads the x scale of its
 * private matrix. It checks that spreading two fingers enlarges the image and bringing them closer
 * shrinks it.
 */
package com.cyveren.widget;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {
	@Test
	public void twoFingersSpreadingZoomInAndPinchingZoomOut() {
		TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
		view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		view.initImage(400, 400, 300, 300);
		float start = scale(view);
		// The first finger goes down at (100, 200), the spot fingers() uses for finger 0, so the
		// next event adds a second finger 50 away.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// ACTION_POINTER_DOWN with pointer index 1 shifted into the action's index bits marks the
		// second finger going down.
		view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
		// The distance grows from 50 to 100, so the scale has to rise.
		view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 100));
		float wider = scale(view);
		assertTrue(wider > start);
		// The distance falls from 100 to 60, so the scale has to drop below the widened value.
		view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 60));
		assertTrue(scale(view) < wider);
	}

	/** Two fingers on a line, spread apart by the given distance. */
	private static MotionEvent fingers(int action, float spread) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits at x = 100 and finger 1 at 100 + spread, both at y = 200, so the
			// distance between them equals spread.
			coords[i].x = 100 + i * spread;
			coords[i].y = 200;
		}
		// Two pointers, with no meta or button state and a precision of 1 on both axes.
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float scale(TouchImageView view) {
		float[] values = new float[9];
		((Matrix) ReflectionHelpers.getField(view, "matrix")).getValues(values);
		// The x scale, read from the matrix values after the touches have been applied.
		return values[Matrix.MSCALE_X];
	}
}
