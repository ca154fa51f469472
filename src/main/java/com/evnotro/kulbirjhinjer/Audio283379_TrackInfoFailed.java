/*
 * Runnable posted when track info cannot be fetched for the owner activity: it removes the
 * progress dialog and shows a long toast, leaving the track-info fields untouched.
 */
package com.evnotro.kulbirjhinjer;

import android.widget.Toast;

    final class Audio283379_TrackInfoFailed implements Runnable {
        final Audio283379 owner;
        
        Audio283379_TrackInfoFailed(Audio283379 owner) {
            this.owner = owner;
            
        }


        @Override
        public final void run() {
            owner.removeDialog(Audio283379.DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        
    }
