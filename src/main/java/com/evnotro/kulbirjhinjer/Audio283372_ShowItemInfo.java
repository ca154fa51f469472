/*
 * Runnable bound to one owner activity and one AudioItem; when run, it closes the
 * getting-track-info dialog, stops the blinking, starts the refresh animation, then fills the
 * owner's info fields from the item alone and opens the track-info dialog.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283372_ShowItemInfo implements Runnable {
	final Audio283372 owner;
	final AudioItem item;
		Audio283372_ShowItemInfo(Audio283372 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		/**
		 * Shows the dialog with only the item's title and description; all extracted fields are
		 * blanked.
		 */
		@Override
		public final void run(){
			owner.removeDialog(Audio283372.DIALOG_GETTING_TRACK_INFO);
			owner.stopBlinking();
			owner.startRefreshAnimation();
			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
			owner.infoShoutcast = "";
			owner.infoDescription = item.description;
			owner.refreshPlaylistView();	
			owner.showingTrackInfo = true;
			owner.showDialog(Audio283372.DIALOG_TRACK_INFO);
		}
}
