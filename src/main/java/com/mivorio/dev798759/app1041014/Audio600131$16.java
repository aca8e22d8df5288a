package com.mivorio.dev798759.app1041014;

/**
 * Receives the HtmlMetadataTask result for one item and passes the metadata, with that item, to
 * the owning Audio600131.
 */
final class Audio600131$16
implements HtmlMetadataTask.Listener
{
    Audio600131$16(Audio600131 audio600131, AudioItem audiofile) {
        owner = audio600131;
        item = audiofile;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
    {
        owner.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the returned text
        if (i == -3 || i == -1)
        {
            // Other codes leave lastBadHtml unchanged.
            owner.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

    final Audio600131 owner;
    final AudioItem item;
}
