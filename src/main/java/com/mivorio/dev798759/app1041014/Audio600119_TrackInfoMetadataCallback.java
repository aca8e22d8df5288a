/*
 * HtmlMetadataTask.Listener that ties a result to the AudioItem it was created for, since
 * onMetadata receives only the ShoutcastMetadata and not the item.
 */
package com.mivorio.dev798759.app1041014;

/**
 * Receives the HtmlMetadataTask result for one item and passes the metadata, with that item, to
 * the owning Audio600119.
 */
final class Audio600119_TrackInfoMetadataCallback
implements HtmlMetadataTask.Listener
{
    Audio600119_TrackInfoMetadataCallback(Audio600119 audio600119, AudioItem audioItem) {
        owner = audio600119;
        item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
    {
        owner.showTrackInfo(item, shoutcastmetadata);
    }

    /**
     * The error path shows nothing to the user: no dialog is removed and no toast is made, and the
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

    final Audio600119 owner;
    final AudioItem item;
}
