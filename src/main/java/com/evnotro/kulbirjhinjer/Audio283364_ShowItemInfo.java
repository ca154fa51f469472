/*
 * Runnable bound to one owner activity and one AudioItem; when run, it closes the owner's metadata
 * progress dialog, stops the blinking, starts the refresh animation, then fills the owner's
 * track-info fields from the item alone and opens the track-info dialog.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283364_ShowItemInfo implements Runnable {
	final Audio283364 owner;
	final AudioItem item;
		Audio283364_ShowItemInfo(Audio283364 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		/**
		 * Shows the dialog with only the item's title and description; every extracted field is
		 * blanked.
		 */
		@Override
		public final void run(){
			owner.removeDialog(Audio283364.METADATA_DLG);
			owner.stopBlinking();
			owner.startRefreshAnimation();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshList();	
			owner.showingTrackInfo = true;
			owner.showDialog(Audio283364.TRACK_INFO_DLG);
		}
}
