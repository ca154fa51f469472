/*
 * Handles the InfoCallback result for one AudioItem. It closes the progress dialog and stops the
 * blinking. It then copies the item's title and description, plus any artist, album and year from
 * the TrackInfo, into the activity's shared trackInfo fields, and shows the track-info dialog.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283393_TrackInfoCallback implements InfoCallback {
	final Audio283393 owner;
	final AudioItem item;

	Audio283393_TrackInfoCallback(Audio283393 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(Audio283393.DIALOG_GET_TRACK_INFO);
		this.owner.stopBlinking();
		this.owner.trackInfoTitle = this.item.title;
		// Without TrackInfo, artist, album and year are set to empty strings so the dialog doesn't
		// show values left from a previous item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast is cleared on every call, whether or not a TrackInfo arrived.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Every field is set before refreshPlaylistAdapter() and showDialog(), so both see this
		// item's values.
		this.owner.refreshPlaylistAdapter();
		this.owner.trackInfoShowing = true;
		// Here startRefreshSpin() runs after the fields and the adapter refresh.
		this.owner.startRefreshSpin();
		this.owner.showDialog(Audio283393.DIALOG_TRACK_INFO);
	}
}
