/*
 * Callback for a remote track-info download started for one AudioItem: a result goes to the
 * owner's showTrackInfo with that item, and a not-HTML or bad-HTML error stores the failing url in
 * the owner's lastBadHtml so it can be recognised later.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283372_StreamInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
	final Audio283372 owner;
		final AudioItem item;
		Audio283372_StreamInfoCallback(
				Audio283372 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onResult(final ShoutcastInfo shoutcastInfo) {
			owner.showTrackInfo(item, shoutcastInfo);
		}
		
		@Override
		public final void onError(final String url, final int httpStatusOrSpecialCode) {
			// Only the not-HTML and bad-HTML codes keep the url on the owner; every other error
			// code is dropped.
			switch(httpStatusOrSpecialCode) {
			case RemoteTrackInfoTask.ERROR_NOT_HTML:
			case RemoteTrackInfoTask.ERROR_BAD_HTML:
				owner.lastBadHtml = url;
				break;
			} // end switch
		} // end onError(String, int)
}
