package com.mivorio.dev798759.app1041014;

final class Audio600134$18 implements Runnable {
       final  Audio600134 this$0;
        final /*synthetic */ AudioItem val$item;

        Audio600134$18( Audio600134 audio600134,  AudioItem audioItem) {
            this.this$0 = audio600134;
            this.val$item = audioItem;
        }

        @Override
        public final void run() {
           // Shows the same dialog as the track-info callback given null info, with artist, album
           // and year empty.
           this.this$0.removeDialog(3);
            this.this$0.resetTrackInfoScrollers();
            // Here prepareTrackInfoDialog runs before the fields are filled. In the callback it
            // runs after them.
            this.this$0.prepareTrackInfoDialog();
           this.this$0.trackInfoTitle = this.val$item.title;
           this.this$0.trackInfoArtist = "";
           this.this$0.trackInfoAlbum = "";
           this.this$0.trackInfoYear = "";
           this.this$0.trackInfoShoutcast = "";
           this.this$0.trackInfoDescription = this.val$item.description;
           this.this$0.updateTrackInfoViews();
           this.this$0.showingTrackInfo = true;
           this.this$0.showDialog(2);
        }
    
}
