package com.cyveren.lib.cache;

import android.graphics.drawable.BitmapDrawable;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Memory cache of drawables held weakly, least recently used first out once the live bitmaps pass
 * an eighth of the heap; used from the UI thread and from worker threads.
 */
public class MemoryCache {
	/**
	 * For example, a 64 MB heap limit allows 8 MB of cached bitmaps.
	 */
	private final long maxSize = Runtime.getRuntime().maxMemory() / 8;
	/**
	 * With access order set, get moves an entry to the end, so iteration starts at the least
	 * recently used entry.
	 */
	private final LinkedHashMap<String, CacheEntity> cache = new LinkedHashMap<String, CacheEntity>(16, 0.75f, true);

	public synchronized void addBitmapToCache(String key, BitmapDrawable drawable) {
		if (key == null || drawable == null) {
			return;
		}
		cache.put(key, new BitmapCacheEnity(drawable));
		trim();
	}

	/**
	 * Returns null when the key is missing or its drawable has been collected.
	 */
	public synchronized BitmapDrawable getBitmapFromMemCache(String key) {
		CacheEntity entity = cache.get(key);
		if (entity == null) {
			return null;
		}
		// Only addBitmapToCache inserts entries, so every entry holds a BitmapDrawable.
		BitmapDrawable drawable = (BitmapDrawable) entity.get();
		if (drawable == null) {
			cache.remove(key);
		}
		return drawable;
	}

	/**
	 * Drops collected entries, then evicts the least recently used until the size fits.
	 */
	private void trim() {
		// Only live entries are counted. Collected ones are pruned in the same pass.
		long size = 0;
		Iterator<CacheEntity> iter = cache.values().iterator();
		while (iter.hasNext()) {
			CacheEntity entity = iter.next();
			if (entity.get() == null) {
				iter.remove();
			} else {
				size += entity.getSizeInBytes();
			}
		}
		iter = cache.values().iterator();
		while (size > maxSize && iter.hasNext()) {
			CacheEntity entity = iter.next();
			size -= entity.getSizeInBytes();
			// onRemove runs before the entry leaves the map.
			entity.onRemove();
			iter.remove();
		}
	}
}
