/*
 * TrackInfoListener for one AudioItem on an Audio600134: it combines the item's title and
 * description with the lookup's artist, album and year in the owner's fields and shows dialog 2.
 */
package com.mivorio.dev798759.app1041014;

final class Audio600134_TrackInfoLoadedCallback implements TrackInfoListener {
       final Audio600134 owner;
        final AudioItem item;

       Audio600134_TrackInfoLoadedCallback( Audio600134 audio600134,  AudioItem audioItem) {
            this.owner = audio600134;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo directoryInfo) {
            // Replaces dialog 3 with dialog 2 once the lookup answers.
            this.owner.removeDialog(3);
            this.owner.resetTrackInfoScrollers();
            this.owner.trackInfoTitle = this.item.title;
            // directoryInfo is the TrackInfo result; when it is null, artist, album and year
            // become empty strings rather than null.
            if (directoryInfo != null) {
                this.owner.trackInfoArtist = directoryInfo.artist;
                this.owner.trackInfoAlbum = directoryInfo.album;
               this.owner.trackInfoYear = directoryInfo.year;
            } else {
               this.owner.trackInfoArtist = "";
               this.owner.trackInfoAlbum = "";
               this.owner.trackInfoYear = "";
            }
           // The Shoutcast field is always cleared for track info.
           this.owner.trackInfoShoutcast = "";
           this.owner.trackInfoDescription = this.item.description;
           this.owner.updateTrackInfoViews();
           this.owner.showingTrackInfo = true;
            // Preparation follows the field writes and the view refresh here, whereas the fallback
            // prepares first.
            this.owner.prepareTrackInfoDialog();
           this.owner.showDialog(2);
        }
    
}
