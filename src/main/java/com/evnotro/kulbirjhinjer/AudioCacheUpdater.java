/*
 * A foreground worker that marks one url as downloaded in a named cache index and writes that
 * index to disk. It prefers the map registered with AudioCacheService, so the copy in memory and
 * the file agree. When none is registered it reads the file, or starts an empty map if the file is
 * missing. The SAVED broadcast carries back the key, the path and the autoplay details.
 */
package com.evnotro.kulbirjhinjer;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index that is not the current one: the registered map
 * if there is one, else the file, which is then saved. Reports SAVED with the download's extras,
 * or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String P = "com.evnotro.kulbirjhinjer.";
	static final String EXTRA_KEY = P + "extra.KEY", EXTRA_PATH = P + "extra.PATH",
			EXTRA_AUDIO_CACHE_FILENAME = P + "extra.AUDIO_CACHE_FILENAME", EXTRA_AUTOPLAY = P + "extra.AUTOPLAY",
			EXTRA_AUTOPLAY_INTENT = P + "extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY), path = intent.getStringExtra(EXTRA_PATH);
		// SAVED is built first, with the autoplay flag (false when absent). An IOException swaps
		// it for a bare ERROR intent that carries only the key.
		Intent result = new Intent(P + "AudioCacheUpdater.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_KEY, key).putExtra(EXTRA_PATH, path)
				.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		try {
			AudioCacheMap cache = AudioCacheService.lookupCache(filename);
			// With a registered map the update goes into that map, so its readers see it at once;
			// otherwise only the file changes.
			if (cache == null) {
				try {
					cache = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the first download for that name starts a
					// new index.
					cache = new AudioCacheMap(null);
				}
			}
			// Path and flag are set before the status, because setStatus calls the map's status
			// listener, which then finds them already in place.
			cache.setPath(key, path);
			cache.setFlag(key, true);
			cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			cache.save(this, filename);
		} catch (IOException e) {
			result = new Intent(P + "AudioCacheUpdater.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_KEY, key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
