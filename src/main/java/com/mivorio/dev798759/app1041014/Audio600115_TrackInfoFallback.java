/*
 * Runnable that swaps dialog 3 for dialog 2, filling the outer object's track info fields from the
 * AudioItem held at construction.
 */
package com.mivorio.dev798759.app1041014;

final class Audio600115_TrackInfoFallback implements Runnable {
	final Audio600115 outer;
	final AudioItem item;

	Audio600115_TrackInfoFallback(Audio600115 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		// This path has no tag data: artist, album, year and Shoutcast are always empty, and only
		// the title and description come from the item.
		outer.removeDialog(3);
		// The scrollers are reset and the dialog prepared before any field changes, whereas the
		// loaded callback prepares only after updateTrackInfoViews.
		outer.resetTrackInfoScrollers();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
