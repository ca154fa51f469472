package com.evnotro.kulbirjhinjer;

final class Audio283391_StreamInfoCallback implements RemoteTrackInfoTask.DownloadCallback {

    final Audio283391 outer;
    final AudioItem item;

    Audio283391_StreamInfoCallback(Audio283391 audio283391, AudioItem audioitem)
    {
        super();
        outer = audio283391;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        // Forwards the downloaded info, with the item this callback was created for.
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the response text in outer.lastHtml. Every other code discards
        // it.
        switch(i)
        {
        case -1: 
        case -3: 
            outer.lastHtml = s;
            break;
        }
    }
}
