/*
 * Runnable that shows the track-info dialog for one AudioItem from its own title and description
 * alone. It removes dialog 3, resets the status blink and shows the refresh action. Then it fills
 * the trackInfo fields, refreshes the playlist adapter, sets showingTrackInfo and shows dialog 2.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283394_ShowItemInfo implements Runnable {

    Audio283394_ShowItemInfo(final Audio283394 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same as receiving no info: only the item's title and description are shown.
     */
    @Override public final void run() {
        activity.removeDialog(3);
        activity.resetStatusBlink();
        activity.showRefreshAction();
        activity.trackInfoTitle = item.title;
        // Clearing artist, album, year and shoutcast keeps values from a previously shown item out
        // of the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        // All trackInfo fields are set before the dialog is shown.
        activity.showDialog(2);
    }

    /**
     * Both fields are fixed at construction, so every run uses the activity and item captured
     * then.
     */
    private final Audio283394 activity;
    private final AudioItem item;

}
