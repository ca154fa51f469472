package com.evnotro.kulbirjhinjer;

final class Audio283391$18 implements Runnable {

    final Audio283391 outer;
    final AudioItem item;

    Audio283391$18(Audio283391 audio283391, AudioItem audioitem)
    {
        super();
        outer = audio283391;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same as the null-trackinfo case of the InfoCallback, except that access$5500 runs before
        // the fields are set.
        outer.removeDialog(3);
        Audio283391.access$5300(outer);
        Audio283391.access$5500(outer);
        outer.trackInfoTitle = item.title;
        StringBuilder stringbuilder = new StringBuilder();
        outer.trackInfoArtist = stringbuilder.toString();
        outer.trackInfoAlbum = stringbuilder.toString();
        outer.trackInfoYear = stringbuilder.toString();
        outer.trackInfoShoutcast = stringbuilder.toString();
        outer.trackInfoDescription = item.description;
        Audio283391.access$5100(outer);
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
