/*
 * A foreground IntentService that writes, one request at a time, the AudioCacheMap registered with
 * AudioCacheService under the given file name. It uses AudioCacheMap.save and broadcasts the
 * result locally with that file name, so the sender can match the reply to its request.
 */
package com.evnotro.kulbirjhinjer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under a file name to that file and reports SAVED or ERROR.
 * It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.evnotro.kulbirjhinjer.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the cache's foreground workers, on the cache service's channel. */
	static Notification notification(Context context) {
		// AudioCacheUpdater uses this too, and both post it under the same id, so they share a
		// single notification.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start, before the intent is queued, so the service is in the foreground
		// while the worker thread handles each request.
		startForeground(R.id.audio_cache_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.lookupCache(filename);
		String result = "SAVED";
		try {
			// A name that nothing registered is reported as ERROR, the same as a failed write.
			if (cache == null) {
				throw new IOException("No cache registered as " + filename);
			}
			cache.save(this, filename);
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheLoader.EXTRA_FILENAME, filename));
	}
}
