package com.mivorio.dev798759.app1041014;

/**
 * Passes Shoutcast metadata for one item to its owner, and keeps the HTML body for selected result
 * codes.
 */
final class TrackInfoMetadataCallback
        implements HtmlMetadataTask.Listener {

    final Audio600141 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio600141 aOwner, AudioItem aItem) {
        owner = aOwner;
        item = aItem;
    }

    @Override
    public void onMetadata(ShoutcastMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String html, int resultCode) {
        // Only a missing or unreadable page stores the HTML in lastBadHtml; any other code leaves
        // the previous value unchanged.
        if (resultCode != HtmlMetadataTask.ERROR_BAD_PAGE && resultCode != HtmlMetadataTask.ERROR_NO_PAGE) {
            return;
        }
        owner.lastBadHtml = html;
    }
}
