/*
 * Runnable posted when track info cannot be fetched for the owner activity; it touches none of the
 * owner's track-info fields and opens no other dialog.
 */
package com.evnotro.kulbirjhinjer;

import android.widget.Toast;

final class Audio283364_TrackInfoFailed implements Runnable {
	final Audio283364 owner;
		Audio283364_TrackInfoFailed(Audio283364 owner) {
			this.owner = owner;
		}
		
		@Override
		public final void run() {
			// Removes the progress dialog first, then tells the user the track info failed.
			owner.removeDialog(Audio283364.METADATA_DLG);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
