/*
 * Receives the outcome of a RemoteTrackInfoTask download for one AudioItem. A ShoutcastInfo result
 * goes to the activity's showTrackInfo together with that item. An error may record its url in the
 * activity's lastBadHtml field.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283394_StreamInfoCallback implements RemoteTrackInfoTask.DownloadCallback {

    Audio283394_StreamInfoCallback(final Audio283394 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onResult(final ShoutcastInfo info) {
        // Forwards the downloaded info for this item to the activity.
        activity.showTrackInfo(item, info);
    }

    @Override public final void onError(final String url, final int error) {
        // Only the not-HTML and bad-HTML codes keep the url. Other codes leave lastBadHtml as it
        // was.
        switch (error) {
            // The two cases fall through to one assignment, so a later error of either kind
            // overwrites the url kept by an earlier one.
            case RemoteTrackInfoTask.ERROR_NOT_HTML:
            case RemoteTrackInfoTask.ERROR_BAD_HTML:
                activity.lastBadHtml = url;
                break;
        }
    }

    /**
     * The item is held so that each result is paired with the item this request was made for.
     */
    private final Audio283394 activity;
    private final AudioItem item;

}
