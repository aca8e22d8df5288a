package com.mivorio.dev798759.app1041014;

final class Audio600134$17 implements TrackInfoListener {
       final  Audio600134 this$0;
        final /*synthetic */ AudioItem val$item;

       Audio600134$17( Audio600134 audio600134,  AudioItem audioItem) {
            this.this$0 = audio600134;
            this.val$item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo directoryInfo) {
            // Replaces dialog 3 with dialog 2 once the lookup answers.
            this.this$0.removeDialog(3);
            this.this$0.resetTrackInfoScrollers();
            this.this$0.trackInfoTitle = this.val$item.title;
            if (directoryInfo != null) {
                this.this$0.trackInfoArtist = directoryInfo.artist;
                this.this$0.trackInfoAlbum = directoryInfo.album;
               this.this$0.trackInfoYear = directoryInfo.year;
            } else {
               this.this$0.trackInfoArtist = "";
               this.this$0.trackInfoAlbum = "";
               this.this$0.trackInfoYear = "";
            }
           // The Shoutcast field is always cleared for track info.
           this.this$0.trackInfoShoutcast = "";
           this.this$0.trackInfoDescription = this.val$item.description;
           this.this$0.updateTrackInfoViews();
           this.this$0.showingTrackInfo = true;
            this.this$0.prepareTrackInfoDialog();
           this.this$0.showDialog(2);
        }
    
}
