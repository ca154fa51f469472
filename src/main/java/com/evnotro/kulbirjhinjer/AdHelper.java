/*
 * Hides the banner container passed to loadBanner whenever it is not null, and offers refresh as a
 * hook that does nothing; the private constructor keeps this static-only helper from being
 * instantiated.
 */
package com.evnotro.kulbirjhinjer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which the app can't reach here: it shows no banner, so the
 * banner's container stays empty and hidden.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadBanner(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/** Called when a screen comes back; there is no banner to reload. */
	public static void refresh() {
	}
}
