/*
 * Holds a drawable through a weak reference as a cache entry, so it reports its size and value
 * only while something else still holds the drawable. Once the drawable is collected, the entry
 * reports zero bytes and null.
 */
package com.cyveren.lib.cache;

import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class BitmapCacheEnity implements CacheEntity {
	public WeakReference<BitmapDrawable> bitmap;
	public BitmapCacheEnity(BitmapDrawable bitmap) {
		this.bitmap = new WeakReference<BitmapDrawable>(bitmap);
	}
	@Override
	public long getSizeInBytes() {
		long size = 0L;
		BitmapDrawable drawable = bitmap==null?null:bitmap.get();
		if(drawable==null) return size;
		// The size is row bytes times height: 400 bytes per row over 300 rows gives 120000.
		int bytesPerRow = drawable.getBitmap().getRowBytes();
		size = bytesPerRow * drawable.getBitmap().getHeight();
		return size;
	}

	@Override
	public Object get() {
		return bitmap==null?null:bitmap.get();
	}

	@Override
	public void onRemove() {
		
	}

}
