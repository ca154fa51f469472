package com.evnotro.kulbirjhinjer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/** Called on a playlist manager's worker thread with each playlist it loads. */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/** Called on a playlist manager's worker thread with the list an expansion started from. */
	public static void onPlaylistExpanded(Playlist source) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
