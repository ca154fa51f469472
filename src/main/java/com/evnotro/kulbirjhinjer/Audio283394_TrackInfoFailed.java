/*
 * Closes the activity's dialog 3 and shows a long toast saying the track's info could not be got.
 */
package com.evnotro.kulbirjhinjer;

import android.widget.Toast;

final class Audio283394_TrackInfoFailed implements Runnable {

    Audio283394_TrackInfoFailed(final Audio283394 activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio283394 activity;

}
