package com.evnotro.kulbirjhinjer;

final class Audio283393_ShowItemInfo implements Runnable {
	final Audio283393 owner;
	final AudioItem val$item;

	Audio283393_ShowItemInfo(Audio283393 activity, AudioItem item) {
		this.owner = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Gives the same result as a null TrackInfo, except that clearDialogState() runs before
		// the fields are set rather than after saving.
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		this.owner.startRefreshSpin();
		this.owner.trackInfoTitle = this.val$item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.val$item.description;
		this.owner.refreshPlaylistAdapter();
		this.owner.trackInfoShowing = true;
		this.owner.showDialog(2);
	}
}
