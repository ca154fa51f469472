/*
 * Passes the outcome of a remote track-info download to the owner activity. A result is forwarded
 * to showTrackInfo with the item given at construction, so the dialog describes the item the fetch
 * was started for even if another item is chosen meanwhile. An error never opens a dialog; it can
 * only record the url.
 */
package com.evnotro.kulbirjhinjer;

    /**
     * Download callback bound to a single AudioItem, which the item field keeps for when the result
     * arrives.
     */
    final class Audio283379_StreamInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
        final Audio283379 owner;
        final AudioItem item;
        
        Audio283379_StreamInfoCallback(Audio283379 owner, AudioItem item) {
            this.owner = owner;
            
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastinfo) {
            owner.showTrackInfo(item, shoutcastinfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Only the not-HTML and bad-HTML codes keep the url in lastBadHtml. Other
            // failures are ignored.
            if (code == RemoteTrackInfoTask.ERROR_NOT_HTML || code == RemoteTrackInfoTask.ERROR_BAD_HTML)
                owner.lastBadHtml = url;
        }
    }
