/*
 * Receives the TrackInfo read from a file or asset for one AudioItem and shows it on the owner
 * activity. The progress dialog is removed and the blinking stopped, the title and description
 * come from the item, and artist, album and year come from the result; then the list is refreshed,
 * the refresh animation started and the track-info dialog opened.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283364_TrackInfoCallback implements InfoCallback {
	final Audio283364 owner;
		final AudioItem item;
		Audio283364_TrackInfoCallback(
				Audio283364 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo extractedInfo) {
			owner.removeDialog(Audio283364.METADATA_DLG);
			owner.stopBlinking();
			owner.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year blanked rather
			// than left over from another track.
			if (extractedInfo != null) {
				owner.trackInfoArtist = extractedInfo.artist;
				owner.trackInfoAlbum = extractedInfo.album;
				owner.trackInfoYear = extractedInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// This path has no Shoutcast data, so any earlier value is cleared.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshList();	
			owner.showingTrackInfo = true;
			owner.startRefreshAnimation();
			owner.showDialog(Audio283364.TRACK_INFO_DLG);
		}
}
