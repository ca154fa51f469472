package com.evnotro.kulbirjhinjer;

    final class Audio283379_ShowItemInfo implements Runnable {
        final Audio283379 this$0;
        final AudioItem val$item;
        
        Audio283379_ShowItemInfo(Audio283379 audio, AudioItem audioitem) {
            this$0 = audio;
            
            val$item = audioitem;
        }

        /**
         * Fallback when no track info exists. It shows only the title and description, blanks the
         * other fields, and calls expandRefreshAction before filling them.
         */
        @Override
        public final void run() {
            this$0.removeDialog(3);
            this$0.stopBlinking();
            this$0.expandRefreshAction();
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.refreshPlaylistAdapter();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
        
    }
