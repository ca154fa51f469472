/*
 * An IntentService worker that, off the main thread, reads a saved AudioCacheMap and publishes it
 * through AudioCacheService so others can look it up by file name. The outcome goes out as a local
 * broadcast whose action ends in the result word.
 */
package com.evnotro.kulbirjhinjer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index from the app's files, one request at a time, registers it under its file
 * name and reports LOADED, FILE_NOT_FOUND or ERROR with the name and the merge flag it was given.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_FILENAME = "com.evnotro.kulbirjhinjer.extra.FILENAME",
			EXTRA_MERGE_AND_DELETE = "com.evnotro.kulbirjhinjer.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.evnotro.kulbirjhinjer.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Stays LOADED only when both read and register return. FileNotFoundException is caught
		// before IOException because it is a subclass of it.
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// The merge flag is passed back unchanged (false when it is absent), so the receiver can
		// decide what to do with the loaded map.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
