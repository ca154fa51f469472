package com.evnotro.kulbirjhinjer;

import android.widget.Toast;

final class Audio283391_TrackInfoFailed implements Runnable {

    final Audio283391 outer;

    Audio283391_TrackInfoFailed(Audio283391 audio283391)
    {
        super();
        outer = audio283391;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. This path only closes dialog 3 and never opens dialog 2.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
