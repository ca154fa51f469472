/*
 * Callback interface with one method, taking an item's uri and new status.
 */
package com.evnotro.kulbirjhinjer;

/**
 * Told of each status set on an item of an AudioCacheMap.
 */
public interface ItemStatusListener {
	void onItemStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
