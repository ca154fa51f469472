package com.evnotro.kulbirjhinjer;

    /**
     * Download callback bound to a single AudioItem, which val$item keeps for when the result
     * arrives.
     */
    final class Audio283379_StreamInfoCallback implements RemoteTrackInfoTask.DownloadCallback {
        final Audio283379 this$0;
        final AudioItem val$item;
        
        Audio283379_StreamInfoCallback(Audio283379 audio, AudioItem audioitem) {
            this$0 = audio;
            
            val$item = audioitem;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastinfo) {
            this$0.postTrackInfo(val$item, shoutcastinfo);
        }

        @Override
        public final void onError(String s, int i) {
            // Only codes -3 and -1 keep the returned string in lastBadHtml. Other failures are
            // ignored.
            if (i == -3 || i == -1)
                this$0.lastBadHtml = s;
        }
    }
