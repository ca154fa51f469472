package com.evnotro.kulbirjhinjer;

final class Audio283391_ShowItemInfo implements Runnable {

    final Audio283391 outer;
    final AudioItem item;

    Audio283391_ShowItemInfo(Audio283391 audio283391, AudioItem audioitem)
    {
        super();
        outer = audio283391;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same as the null-trackinfo case of the InfoCallback, except that startRefreshSpin runs before
        // the fields are set.
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.startRefreshSpin();
        outer.trackInfoTitle = item.title;
        StringBuilder stringbuilder = new StringBuilder();
        outer.trackInfoArtist = stringbuilder.toString();
        outer.trackInfoAlbum = stringbuilder.toString();
        outer.trackInfoYear = stringbuilder.toString();
        outer.trackInfoShoutcast = stringbuilder.toString();
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
