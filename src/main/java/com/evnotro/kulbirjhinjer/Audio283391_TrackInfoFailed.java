/*
 * Runnable posted when track info cannot be fetched for the owner activity: it removes the
 * progress dialog and shows a long toast naming the failure.
 */
package com.evnotro.kulbirjhinjer;

import android.widget.Toast;

final class Audio283391_TrackInfoFailed implements Runnable {

    final Audio283391 outer;

    Audio283391_TrackInfoFailed(Audio283391 owner)
    {
        outer = owner;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio283391.DIALOG_GET_TRACK_INFO);
        // This path only closes the progress dialog and never opens the track-info dialog.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
