package com.mivorio.dev798759.app1041014;

/**
 * When track info arrives, closes dialog 3 and fills the owner's fields before showing dialog 2.
 * The title and description always come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. The shoutcast field is always cleared. Views
 * are updated before prepareTrackInfoDialog and showDialog run.
 */
final class TrackInfoLoadedCallback
        implements TrackInfoListener {

    final Audio600141 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio600141 aOwner,
                                    AudioItem aItem) {
        owner = aOwner;
        item = aItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoScrollers();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast ="";
        owner.trackInfoDescription =
                item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
