package com.mivorio.dev798759.app1041014;

final class Audio600115$17 implements TrackTagsListener {
	final Audio600115 outer;
	final AudioItem item;

	Audio600115$17(Audio600115 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackTags(TrackTags ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio600115.access$5300(outer);
		outer.trackInfoTitle = item.title;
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
		Audio600115.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio600115.access$5500(outer);
		outer.showDialog(2);
	}
}
