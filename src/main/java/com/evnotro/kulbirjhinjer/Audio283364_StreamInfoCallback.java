/*
 * Callback for a remote track-info download started for one AudioItem: a result goes to the
 * owner's showTrackInfo together with that item, and a not-HTML or bad-HTML error records the
 * failing url in the owner's lastBadHtml field.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283364_StreamInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
	final Audio283364 owner;
		final AudioItem item;
		Audio283364_StreamInfoCallback(
				Audio283364 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onResult(final ShoutcastInfo shoutcastInfo) {
			owner.showTrackInfo(item, shoutcastInfo);
		}
		
		@Override
		public final void onError(final String url, final int httpStatusOrSpecialCode) {
			// Only the not-HTML and bad-HTML codes store the url on the owner; other error codes
			// are ignored.
			switch(httpStatusOrSpecialCode) {
			case RemoteTrackInfoTask.ERROR_NOT_HTML:
			case RemoteTrackInfoTask.ERROR_BAD_HTML:
				owner.lastBadHtml = url;
				break;
			}
		}
}
