/*
 * HtmlMetadataTask.Listener for one AudioItem on an Audio600134; unlike the other screens'
 * listeners, it forwards metadata to showTrackInfoDialog.
 */
package com.mivorio.dev798759.app1041014;

final class Audio600134_TrackInfoMetadataCallback implements HtmlMetadataTask.Listener {
        final Audio600134 owner;
        final AudioItem item;

        Audio600134_TrackInfoMetadataCallback( Audio600134 audio600134,  AudioItem audioItem) {
            this.owner = audio600134;
            this.item = audioItem;
        }

        /**
         * No message or dialog change follows an error here; at most lastBadHtml is updated.
         */
        @Override
        public final void onError(String bad, int reason) {
            // Only a missing or unreadable page keeps the text as lastBadHtml. Other errors leave
            // the previous value.
            if (reason == HtmlMetadataTask.ERROR_BAD_PAGE || reason == HtmlMetadataTask.ERROR_NO_PAGE) {
                this.owner.lastBadHtml = bad;
            }
        }

        @Override
        public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
           // Forwards the metadata to the activity together with the item this listener was
           // created for.
           this.owner.showTrackInfoDialog(this.item, shoutcastMetadata);
        }
    
}
