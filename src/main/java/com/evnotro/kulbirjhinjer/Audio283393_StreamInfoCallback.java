/*
 * Receives the outcome of a RemoteTrackInfoTask download for one AudioItem. It forwards a
 * ShoutcastInfo result to the activity, or records the failing url in the activity's lastHtml
 * field.
 */
package com.evnotro.kulbirjhinjer;

/**
 * Download callback tied to one AudioItem; results are passed to the activity for that item.
 */
final class Audio283393_StreamInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
	final Audio283393 owner;
	final AudioItem item;

	Audio283393_StreamInfoCallback(Audio283393 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		// Passing the captured item keeps the result paired with the item this callback was built
		// for.
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// The url is only kept for these two codes.
		if (responseCode == RemoteTrackInfoTask.ERROR_NOT_HTML
				|| responseCode == RemoteTrackInfoTask.ERROR_BAD_HTML) {
			// Only the latest such url is kept, because each later one overwrites it.
			this.owner.lastHtml = url;
		}
	}
}
