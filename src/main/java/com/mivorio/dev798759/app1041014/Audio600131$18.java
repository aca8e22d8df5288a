package com.mivorio.dev798759.app1041014;

/**
 * Opens the track info dialog for an item with only its title and description; artist, album, year
 * and Shoutcast are left empty.
 */
final class Audio600131$18 implements Runnable {

    final Audio600131 owner;
    final AudioItem item;

    Audio600131$18(Audio600131 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio600131.access$5300(this.owner);
        Audio600131.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio600131.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
