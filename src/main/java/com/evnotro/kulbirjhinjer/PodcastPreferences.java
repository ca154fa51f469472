/*
 * Reads the player type from the default shared preferences, with STREAM as the default.
 */
package com.evnotro.kulbirjhinjer;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		try {
			// A stored name that matches no constant falls back to STREAM instead of throwing.
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
