package com.evnotro.kulbirjhinjer;

    final class Audio283379_TrackInfoCallback implements InfoCallback {
        final Audio283379 this$0;
        final AudioItem val$item;
        
        Audio283379_TrackInfoCallback(Audio283379 audio, AudioItem audioitem) {
            this$0 = audio;
            
            val$item = audioitem;
        }

        /**
         * Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
         * year rather than keeping the previous track's values.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            this$0.removeDialog(3);
            this$0.stopBlinking();
            this$0.trackInfoTitle = val$item.title;
            if (trackinfo != null) {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.refreshPlaylistAdapter();
            // Unlike Audio283379_ShowItemInfo, expandRefreshAction runs after showingTrackInfo is set and the fields
            // are filled.
            this$0.showingTrackInfo = true;
            this$0.expandRefreshAction();
            this$0.showDialog(2);
        }
        
    }
