/*
 * Runnable that shows the track-info dialog for one AudioItem using only that item's own title and
 * description, with no remote lookup. It closes the progress dialog and stops the blinking. It
 * fills the activity's shared trackInfo fields, refreshes the playlist adapter and then shows the
 * dialog.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283393_ShowItemInfo implements Runnable {
	final Audio283393 owner;
	final AudioItem item;

	Audio283393_ShowItemInfo(Audio283393 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Gives the same result as a null TrackInfo, except that startRefreshSpin() runs before
		// the fields are set rather than after them.
		this.owner.removeDialog(Audio283393.DIALOG_GET_TRACK_INFO);
		this.owner.stopBlinking();
		this.owner.startRefreshSpin();
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are cleared so the dialog shows nothing left from an
		// earlier item.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshPlaylistAdapter();
		this.owner.trackInfoShowing = true;
		this.owner.showDialog(Audio283393.DIALOG_TRACK_INFO);
	}
}
