/*
 * Static helpers that check connectivity through the application context that init stores, and
 * check the external storage state.
 */
package com.evnotro.kulbirjhinjer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can run and stored files can be read. Until init is called the network
 * counts as connected.
 */
public final class NetworkState {
	private static volatile Context appContext;

	private NetworkState() {
	}

	public static void init(Context context) {
		// Only the application context is kept, so the static field never holds a passed Activity
		// alive.
		appContext = context.getApplicationContext();
	}

	public static boolean isConnected() {
		Context context = appContext;
		if (context == null) {
			// Before init, downloads are never held back for lack of a network.
			return true;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// A missing ConnectivityManager or no active network both count as not connected.
		return info != null && info.isConnected();
	}

	/** External storage is mounted, at least for reading. */
	public static boolean isStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
