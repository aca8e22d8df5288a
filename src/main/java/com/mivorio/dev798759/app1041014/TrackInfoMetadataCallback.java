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
        // Only result codes -3 and -1 store the HTML in lastBadHtml; any other code leaves the
        // previous value unchanged.
        if (resultCode != -3 && resultCode != -1) {
            return;
        }
        owner.lastBadHtml = html;
    }
}
