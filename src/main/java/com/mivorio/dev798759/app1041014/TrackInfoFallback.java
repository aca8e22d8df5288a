package com.mivorio.dev798759.app1041014;

/**
 * Replaces dialog 3 with dialog 2 showing only the item's title and description. Artist, album,
 * year and shoutcast fields are blanked before the views are refreshed and showingTrackInfo is
 * set.
 */
final class TrackInfoFallback
        implements Runnable {

    final Audio600141 owner;
    final AudioItem item;

    TrackInfoFallback(Audio600141 aOwner, AudioItem aItem) {
        owner = aOwner;
        item = aItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoScrollers();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription =item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
