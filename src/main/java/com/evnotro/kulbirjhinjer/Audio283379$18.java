package com.evnotro.kulbirjhinjer;

    final class Audio283379$18 implements Runnable {
        final Audio283379 this$0;
        final AudioItem val$item;
        
        Audio283379$18(Audio283379 audio, AudioItem audioitem) {
            this$0 = audio;
            
            val$item = audioitem;
        }

        /**
         * Fallback when no track info exists. It shows only the title and description, blanks the
         * other fields, and calls access$5500 before filling them.
         */
        @Override
        public final void run() {
            this$0.removeDialog(3);
            Audio283379.access$5300(this$0);
            Audio283379.access$5500(this$0);
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Audio283379.access$5100(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
        
    }
