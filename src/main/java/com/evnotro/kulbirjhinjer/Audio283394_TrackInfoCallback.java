/*
 * Handles the InfoCallback result for one AudioItem. It removes dialog 3 and resets the status
 * blink. It then copies the item's title and description, plus any artist, album and year from the
 * TrackInfo, into the activity's shared fields. Finally it refreshes the playlist adapter, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283394_TrackInfoCallback
        implements InfoCallback {

    Audio283394_TrackInfoCallback(final Audio283394 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onTrackInfo(final TrackInfo info) {
        // removeDialog drops the managed dialog, so onCreateDialog builds it anew next time.
        activity.removeDialog(3);
        activity.resetStatusBlink();
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is cleared on every call, whether or not info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        // Here showRefreshAction runs after the adapter refresh, whereas Audio283394_ShowItemInfo
        // calls it before setting any field.
        activity.showRefreshAction();
        // Every trackInfo field is overwritten first, so nothing from an earlier item carries
        // over.
        activity.showDialog(2);
    }

    private final Audio283394 activity;
    private final AudioItem item;

}
