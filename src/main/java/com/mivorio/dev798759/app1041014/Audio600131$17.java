package com.mivorio.dev798759.app1041014;

/**
 * Fills the owner's track info fields from a TrackInfo lookup for one item, then replaces dialog 3
 * with dialog 2.
 */
final class Audio600131$17
    implements TrackInfoListener
{
    Audio600131$17(Audio600131 audio600131, AudioItem audiofile) {
        owner = audio600131;
        item = audiofile;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio600131.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio600131.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio600131.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio600131 owner;
    final AudioItem item;
}
