package com.cyveren.lib.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Drawable for cached bitmaps on systems before Honeycomb.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	/**
	 * Behaves as a plain BitmapDrawable of the given bitmap.
	 */
	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
}
