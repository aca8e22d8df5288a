/*
 * Runnable that removes dialog 3, resets the scrollers, prepares the dialog, writes the six track
 * info fields, refreshes the views, sets showingTrackInfo and shows dialog 2, in that order.
 */
package com.mivorio.dev798759.app1041014;

/**
 * Opens the track info dialog for an item with only its title and description; artist, album, year
 * and Shoutcast are left empty.
 */
final class Audio600119_TrackInfoFallback implements Runnable {

    final Audio600119 owner;
    final AudioItem item;

    Audio600119_TrackInfoFallback(Audio600119 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoScrollers();
        // Preparation happens before the fields are written, the reverse of the loaded callback's
        // order.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        // Title and description are copied from the item as they stand.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
