/*
 * Formats a millisecond count as a clock string, treating negatives as zero and dropping leftover
 * milliseconds.
 */
package com.evnotro.kulbirjhinjer;

import java.util.Locale;

/**
 * Player times as "m:ss", or "h:mm:ss" from one hour up.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		// For example, 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving
		// "1:02:05".
		int hours = seconds / 3600, minutes = seconds / 60 % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
