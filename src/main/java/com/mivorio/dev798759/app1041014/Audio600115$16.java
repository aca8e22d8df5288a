package com.mivorio.dev798759.app1041014;

final class Audio600115$16 implements HtmlMetadataTask.Listener {
	final Audio600115 outer;
	final AudioItem item;

	Audio600115$16(Audio600115 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onMetadata(ShoutcastMetadata mi) {
		this.outer.showTrackInfo(item, mi);
	}

	@Override
	public void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the HTML in lastBadHtml; other errors leave it unchanged.
		if ((reason == -3) || (reason == -1)) {
			this.outer.lastBadHtml = html;
		}
	}
}
