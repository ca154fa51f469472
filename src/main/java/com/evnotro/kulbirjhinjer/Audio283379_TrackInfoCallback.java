/*
 * Receives the TrackInfo read from a file or asset for one AudioItem and shows it on the owner
 * activity. It copies the item's title and description and the result's artist, album and year
 * into the owner's trackInfo fields, refreshes the playlist adapter, and opens the track-info
 * dialog.
 */
package com.evnotro.kulbirjhinjer;

    final class Audio283379_TrackInfoCallback implements InfoCallback {
        final Audio283379 owner;
        final AudioItem item;
        
        Audio283379_TrackInfoCallback(Audio283379 owner, AudioItem item) {
            this.owner = owner;
            
            this.item = item;
        }

        /**
         * The progress dialog is removed before the track-info dialog is shown. A null trackinfo
         * blanks artist, album and year rather than keeping the previous track's values.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            owner.removeDialog(Audio283379.DIALOG_TRACK_INFO_PROGRESS);
            owner.stopBlinking();
            owner.trackInfoTitle = item.title;
            if (trackinfo != null) {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // The stream-status text is blanked because a tag read never supplies it, so text left
            // from an earlier stream item cannot appear in this dialog.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshPlaylistAdapter();
            // Unlike Audio283379_ShowItemInfo, expandRefreshAction runs after showingTrackInfo is set
            // and the fields are filled.
            owner.showingTrackInfo = true;
            owner.expandRefreshAction();
            owner.showDialog(Audio283379.DIALOG_TRACK_INFO);
        }
        
    }
