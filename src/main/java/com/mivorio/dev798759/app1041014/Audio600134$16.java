package com.mivorio.dev798759.app1041014;

final class Audio600134$16 implements HtmlMetadataTask.Listener {
        final /* synthetic */ Audio600134 this$0;
        final /*synthetic */  AudioItem val$item;

        Audio600134$16( Audio600134 audio600134,  AudioItem audioItem) {
            this.this$0 = audio600134;
            this.val$item = audioItem;
        }

        @Override
        public final void onError(String bad, int connectionState) {
            // Only connection states -3 and -1 keep the text as lastBadHtml. Other states leave
            // the previous value.
            if (connectionState == -3 || connectionState == -1) {
                this.this$0.lastBadHtml = bad;
            }
        }

        @Override
        public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
           // Forwards the metadata to the activity together with the item this listener was
           // created for.
           this.this$0.showTrackInfoDialog(this.val$item, shoutcastMetadata);
        }
    
}
