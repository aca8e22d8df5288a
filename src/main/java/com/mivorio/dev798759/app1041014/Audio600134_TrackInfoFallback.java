/*
 * Runnable that opens dialog 2 for one AudioItem using only the item's title and description,
 * after removing dialog 3 and resetting the scrollers.
 */
package com.mivorio.dev798759.app1041014;

final class Audio600134_TrackInfoFallback implements Runnable {
       final Audio600134 owner;
        final AudioItem item;

        Audio600134_TrackInfoFallback( Audio600134 audio600134,  AudioItem audioItem) {
            this.owner = audio600134;
            this.item = audioItem;
        }

        @Override
        public final void run() {
           // Shows the same dialog as the track-info callback given null info, with artist, album
           // and year empty.
           this.owner.removeDialog(3);
            this.owner.resetTrackInfoScrollers();
            // Here prepareTrackInfoDialog runs before the fields are filled. In the callback it
            // runs after them.
            this.owner.prepareTrackInfoDialog();
           this.owner.trackInfoTitle = this.item.title;
           this.owner.trackInfoArtist = "";
           this.owner.trackInfoAlbum = "";
           this.owner.trackInfoYear = "";
           this.owner.trackInfoShoutcast = "";
           this.owner.trackInfoDescription = this.item.description;
           // The views are refreshed only after all six fields have been assigned, and
           // showingTrackInfo is set before dialog 2 is requested.
           this.owner.updateTrackInfoViews();
           this.owner.showingTrackInfo = true;
           this.owner.showDialog(2);
        }
    
}
