/*
 * Runnable posted when track info cannot be fetched for the owner activity; it leaves the owner's
 * info fields as they are and opens no other dialog.
 */
package com.evnotro.kulbirjhinjer;

import android.widget.Toast;

final class Audio283372_TrackInfoFailed implements Runnable {
	final Audio283372 owner;
		Audio283372_TrackInfoFailed(Audio283372 owner) {
			this.owner = owner;
		}
		
		@Override
		public final void run() {
			// Removes the progress dialog first, then tells the user the track info failed.
			owner.removeDialog(Audio283372.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
