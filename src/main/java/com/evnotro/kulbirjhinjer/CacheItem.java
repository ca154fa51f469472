/*
 * A mutable record that AudioCacheMap stores and shares; the map's lock guards its fields, and
 * writeTo saves them one by one.
 */
package com.evnotro.kulbirjhinjer;

/**
 * What the download cache knows of one url: whether a copy is stored, where, its transfer or
 * playback status and the playback position kept for it.
 */
public class CacheItem {

	public enum CacheItemStatus {
		/**
		 * Saved by name in the index file, so renaming a constant makes older files fail to read.
		 */
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	public CacheItemStatus status = CacheItemStatus.NONE;
	public String path = "";
	public int progress;

	/** A new item that stands for "not in the cache". */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
