/*
 * Runnable that reports a failed track-info lookup by removing the progress dialog and showing a
 * long toast.
 */
package com.evnotro.kulbirjhinjer;

import android.widget.Toast;

final class Audio283393_TrackInfoFailed implements Runnable {
	final Audio283393 owner;

	Audio283393_TrackInfoFailed(Audio283393 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the toast, as in the other track-info callbacks.
		this.owner.removeDialog(Audio283393.DIALOG_GET_TRACK_INFO);
		// The activity serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
