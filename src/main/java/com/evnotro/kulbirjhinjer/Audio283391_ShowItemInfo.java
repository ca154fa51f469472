/*
 * Runnable posted for one AudioItem that shows only the item's own title and description in the
 * owner's track-info dialog, with every other field blanked; it sets trackInfoShowing before
 * showDialog so the dialog is filled when prepared.
 */
package com.evnotro.kulbirjhinjer;

final class Audio283391_ShowItemInfo implements Runnable {

    final Audio283391 outer;
    final AudioItem item;

    Audio283391_ShowItemInfo(Audio283391 owner, AudioItem item)
    {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same as the null-trackinfo case of the InfoCallback, except that startRefreshSpin runs before
        // the fields are set.
        outer.removeDialog(Audio283391.DIALOG_GET_TRACK_INFO);
        outer.stopBlinking();
        outer.startRefreshSpin();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.trackInfoShowing = true;
        outer.showDialog(Audio283391.DIALOG_TRACK_INFO);
    }
}
