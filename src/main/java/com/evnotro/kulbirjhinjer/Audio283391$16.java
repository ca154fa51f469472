package com.evnotro.kulbirjhinjer;

final class Audio283391$16 implements ShoutcastInfoDownloader.DownloadCallback {

    final Audio283391 outer;
    final AudioItem item;

    Audio283391$16(Audio283391 audio283391, AudioItem audioitem)
    {
        super();
        outer = audio283391;
        item = audioitem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastinfo)
    {
        // Forwards the downloaded info, with the item this callback was created for.
        Audio283391.access$3300(outer, item, shoutcastinfo);
    }

    @Override
    public final void onResponse(String s, int i)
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
