/*
 * Static helpers that find the app's display name from its manifest label.
 */
package com.evnotro.kulbirjhinjer;

import android.content.Context;

/**
 * The app's name, for texts such as "Listening to …".
 */
public final class DeviceUtils {
	private DeviceUtils() {
	}

	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string with that id, or the app's label when the id is not a resource. */
	public static String getAppName(Context context, int nameResId) {
		// labelRes is 0 when the label is a plain string, so an id that isn't positive falls back
		// to loadLabel.
		return nameResId > 0 ? context.getString(nameResId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
