package com.evnotro.kulbirjhinjer;

import android.widget.Toast;

    final class Audio283379_TrackInfoFailed implements Runnable {
        final Audio283379 this$0;
        
        Audio283379_TrackInfoFailed(Audio283379 audio) {
            this$0 = audio;
            
        }


        @Override
        public final void run() {
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        
    }
