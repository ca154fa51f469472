/*
 * Receives the TrackInfo read from a file or asset for one AudioItem and shows it on the owner
 * activity. After the progress dialog is removed and the blinking stopped, the title and
 * description come from the item and artist, album and year from the result; the playlist view is
 * refreshed, the refresh animation started and the track-info dialog opened.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283372_TrackInfoCallback implements InfoCallback {
	final Audio283372 owner;
		final AudioItem item;
		Audio283372_TrackInfoCallback(
				Audio283372 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo extractedInfo) {
			owner.removeDialog(Audio283372.DIALOG_GETTING_TRACK_INFO);
			owner.stopBlinking();
			owner.infoTitle = item.title;
			// A null result still shows the dialog, with artist, album and year blanked rather
			// than left from another track.
			if (extractedInfo != null) {
				owner.infoArtist = extractedInfo.artist;
				owner.infoAlbum = extractedInfo.album;
				owner.infoYear = extractedInfo.year;
			} else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoYear = "";
			}
			// No Shoutcast data on this path, so any earlier value is cleared.
			owner.infoShoutcast = "";
			owner.infoDescription = item.description;
			owner.refreshPlaylistView();	
			owner.showingTrackInfo = true;
			owner.startRefreshAnimation();
			owner.showDialog(Audio283372.DIALOG_TRACK_INFO);
		}
}
