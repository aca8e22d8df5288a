/*
 * HtmlMetadataTask.Listener that ties a result to the AudioItem it was created for, since
 * onMetadata receives only the ShoutcastMetadata and not the item.
 */
package com.mivorio.dev798759.app1041014;

/**
 * Receives the HtmlMetadataTask result for one item and passes the metadata, with that item, to
 * the owning Audio600131.
 */
final class Audio600131_TrackInfoMetadataCallback
implements HtmlMetadataTask.Listener
{
    Audio600131_TrackInfoMetadataCallback(Audio600131 audio600131, AudioItem audiofile) {
        owner = audio600131;
        item = audiofile;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
    {
        owner.showTrackInfo(item, shoutcastmetadata);
    }

    /**
     * Nothing is shown to the user on error: no dialog is removed and no toast is made, and the
     * page text is recorded for two codes at most.
     */
    @Override
    public final void onError(String html, int reason)
    {
        // Only a missing or unreadable page keeps the returned text
        if (reason == HtmlMetadataTask.ERROR_BAD_PAGE || reason == HtmlMetadataTask.ERROR_NO_PAGE)
        {
            // Other codes leave lastBadHtml unchanged.
            owner.lastBadHtml = html;
            return;
        } else
        {
            return;
        }
    }

    final Audio600131 owner;
    final AudioItem item;
}
