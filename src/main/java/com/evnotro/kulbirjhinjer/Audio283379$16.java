package com.evnotro.kulbirjhinjer;

    /**
     * Download callback bound to a single AudioItem, which val$item keeps for when the result
     * arrives.
     */
    final class Audio283379$16 implements ShoutcastInfoLoader.DownloadCallback {
        final Audio283379 this$0;
        final AudioItem val$item;
        
        Audio283379$16(Audio283379 audio, AudioItem audioitem) {
            this$0 = audio;
            
            val$item = audioitem;
        }

        @Override
        public final void onDownloaded(ShoutcastInfo shoutcastinfo) {
            Audio283379.access$3300(this$0, val$item, shoutcastinfo);
        }

        @Override
        public final void onFailed(String s, int i) {
            // Only codes -3 and -1 keep the returned string in lastBadHtml. Other failures are
            // ignored.
            if (i == -3 || i == -1)
                this$0.lastBadHtml = s;
        }
    }
