/*
 * TrackInfoListener bound to one Audio600131 and one AudioItem; the item always supplies title and
 * description, and only artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev798759.app1041014;

/**
 * Fills the owner's track info fields from a TrackInfo lookup for one item, then replaces dialog 3
 * with dialog 2.
 */
final class Audio600131_TrackInfoLoadedCallback
    implements TrackInfoListener
{
    /**
     * Both references are kept for the single onTrackInfo answer; the fields are declared at the
     * end of the class.
     */
    Audio600131_TrackInfoLoadedCallback(Audio600131 audio600131, AudioItem audiofile) {
        owner = audio600131;
        item = audiofile;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfoScrollers();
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
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike the fallback, preparation waits until updateTrackInfoViews has run with the new
        // values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio600131 owner;
    final AudioItem item;
}
