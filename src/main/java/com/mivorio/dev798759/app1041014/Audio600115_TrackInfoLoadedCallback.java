/*
 * TrackInfoListener for one AudioItem: when a lookup answers, it writes the item's title and
 * description and the looked-up artist, album and year into the outer object's fields, refreshes
 * the views and shows dialog 2.
 */
package com.mivorio.dev798759.app1041014;

final class Audio600115_TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio600115 outer;
	final AudioItem item;

	Audio600115_TrackInfoLoadedCallback(Audio600115 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfoScrollers();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo, which AssetInfoTask delivers for an unreadable asset, still opens the
		// dialog, with those three fields empty.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for this kind of item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Preparation comes after the fields and views are set here, the reverse of the fallback's
		// order.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
