package com.cyveren.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding.
 */
public class BitmapTools {

	/**
	 * Decodes the file, subsampled by a power of two while it stays at least reqWidth x reqHeight.
	 * Returns null when the file cannot be decoded or memory runs out.
	 */
	public static Bitmap getBitmap(String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Bounds only: fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(path, options);
			int sampleSize = 1;
			// For example 4000x3000 with 1000x700 asked gives 4 (1000x750); 8 would drop below
			// 1000 wide.
			while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
}
