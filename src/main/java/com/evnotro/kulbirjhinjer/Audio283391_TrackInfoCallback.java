package com.evnotro.kulbirjhinjer;

final class Audio283391_TrackInfoCallback implements InfoCallback {

    final Audio283391 outer;
    final AudioItem item;

    Audio283391_TrackInfoCallback(Audio283391 audio283391, AudioItem audioitem)
    {
        super();
        outer = audio283391;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed on every outcome: this callback and both runnables remove it first.
        outer.removeDialog(3);
        outer.stopBlinking();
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
            StringBuilder stringbuilder = new StringBuilder();
            outer.trackInfoArtist = stringbuilder.toString();
            outer.trackInfoAlbum = stringbuilder.toString();
            outer.trackInfoYear = stringbuilder.toString();
        }
        StringBuilder stringbuilder1 = new StringBuilder();
        // Shoutcast text is always blanked on this path, even when trackinfo is present.
        outer.trackInfoShoutcast = stringbuilder1.toString();
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.trackInfoShowing = true;
        outer.startRefreshSpin();
        outer.showDialog(2);
    }
}
