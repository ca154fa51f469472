package com.evnotro.kulbirjhinjer;

/**
 * Download callback tied to one AudioItem; results are passed to the activity for that item.
 */
final class Audio283393_StreamInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
	final Audio283393 owner;
	final AudioItem val$item;

	Audio283393_StreamInfoCallback(Audio283393 activity, AudioItem item) {
		this.owner = activity;
		this.val$item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		this.owner.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onError(String responseText, int responseCode) {
		// The response text is only kept for these two codes.
		if (responseCode == -3 || responseCode == -1) {
			// Only the latest such response is kept, because each later -3 or -1 response
			// overwrites it.
			this.owner.lastHtml = responseText;
		}
	}
}
