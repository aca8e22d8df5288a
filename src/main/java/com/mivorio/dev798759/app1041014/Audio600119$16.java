package com.mivorio.dev798759.app1041014;

/**
 * Receives the HtmlMetadataTask result for one item and passes the metadata, with that item, to
 * the owning Audio600119.
 */
final class Audio600119$16
implements HtmlMetadataTask.Listener
{
    Audio600119$16(Audio600119 audio600119, AudioItem audioItem) {
        owner = audio600119;
        item = audioItem;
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

    final Audio600119 owner;
    final AudioItem item;
}
