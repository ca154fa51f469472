/*
 * Receives the TrackInfo read from a file or asset for one AudioItem and shows it on the owner
 * activity. It fills the owner's trackInfo fields from the item and the result, refreshes the
 * playlist adapter, sets trackInfoShowing, starts the refresh spin and opens the track-info
 * dialog.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283391_TrackInfoCallback implements InfoCallback {

    final Audio283391 outer;
    final AudioItem item;

    Audio283391_TrackInfoCallback(Audio283391 owner, AudioItem item)
    {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The progress dialog is removed on every outcome: this callback and both runnables remove
        // it first.
        outer.removeDialog(Audio283391.DIALOG_GET_TRACK_INFO);
        outer.stopBlinking();
        // The title always comes from the playlist item, never from the extracted tags, so a file
        // without a title tag still shows its list title.
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else
        {
            // A null trackinfo blanks artist, album and year rather than leaving values from an
            // earlier item.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always blanked on this path, even when trackinfo is present.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.trackInfoShowing = true;
        outer.startRefreshSpin();
        outer.showDialog(Audio283391.DIALOG_TRACK_INFO);
    }
}
