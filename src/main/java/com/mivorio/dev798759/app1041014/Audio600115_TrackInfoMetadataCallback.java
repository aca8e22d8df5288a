/*
 * HtmlMetadataTask listener for one AudioItem: metadata is passed with that item to the outer
 * object's showTrackInfo, and errors can at most change lastBadHtml.
 */
package com.mivorio.dev798759.app1041014;

final class Audio600115_TrackInfoMetadataCallback implements HtmlMetadataTask.Listener {
	final Audio600115 outer;
	final AudioItem item;

	Audio600115_TrackInfoMetadataCallback(Audio600115 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onMetadata(ShoutcastMetadata mi) {
		this.outer.showTrackInfo(item, mi);
	}

	/**
	 * No error code removes a dialog or shows a toast here.
	 */
	@Override
	public void onError(String html, int reason) {
		// Only a missing or unreadable page keeps the HTML in lastBadHtml; other errors leave it
		// unchanged.
		if ((reason == HtmlMetadataTask.ERROR_BAD_PAGE) || (reason == HtmlMetadataTask.ERROR_NO_PAGE)) {
			this.outer.lastBadHtml = html;
		}
	}
}
