/*
 * Runnable bound to one owner activity and one AudioItem, used when no extracted track info is
 * available. It removes the progress dialog, stops the blinking, fills the owner's track-info
 * fields from the item's title and description with the rest blanked, refreshes the playlist
 * adapter and opens the track-info dialog.
 */
package com.evnotro.kulbirjhinjer;

    final class Audio283379_ShowItemInfo implements Runnable {
        final Audio283379 owner;
        final AudioItem item;
        
        Audio283379_ShowItemInfo(Audio283379 owner, AudioItem item) {
            this.owner = owner;
            
            this.item = item;
        }

        /**
         * Fallback when no track info exists. It shows only the title and description, blanks the
         * other fields, and calls expandRefreshAction before filling them.
         */
        @Override
        public final void run() {
            owner.removeDialog(Audio283379.DIALOG_TRACK_INFO_PROGRESS);
            owner.stopBlinking();
            owner.expandRefreshAction();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshPlaylistAdapter();
            // showingTrackInfo is set just before showDialog, once every field already holds this
            // item's values.
            owner.showingTrackInfo = true;
            owner.showDialog(Audio283379.DIALOG_TRACK_INFO);
        }
        
    }
