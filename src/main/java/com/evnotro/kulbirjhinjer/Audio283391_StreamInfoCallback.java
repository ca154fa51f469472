/*
 * Download callback for one AudioItem. A result is forwarded, with that item, to the owner's
 * showTrackInfo; an error whose code is bad-HTML or not-HTML stores the failing url in the owner's
 * lastHtml field, and other codes leave the owner unchanged.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283391_StreamInfoCallback implements RemoteTrackInfoTask.DownloadCallback {

    final Audio283391 outer;
    final AudioItem item;

    Audio283391_StreamInfoCallback(Audio283391 owner, AudioItem item)
    {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        // Forwards the downloaded info, with the item this callback was created for.
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only the bad-HTML and not-HTML codes keep the url in outer.lastHtml. Every other code
        // discards it.
        switch(code)
        {
        case RemoteTrackInfoTask.ERROR_BAD_HTML: 
        case RemoteTrackInfoTask.ERROR_NOT_HTML: 
            outer.lastHtml = url;
            break;
        }
    }
}
