/*
 * Contract for a cache entry: its byte size, its stored value and a removal hook.
 */
package com.cyveren.lib.cache;

public interface CacheEntity {
	public long getSizeInBytes();
	public Object get();
	public void onRemove();
}
