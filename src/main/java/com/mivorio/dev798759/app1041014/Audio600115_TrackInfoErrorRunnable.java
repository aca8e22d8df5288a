/*
 * Runnable bound to one Audio600115 that closes dialog 3 and shows a long toast saying track info
 * is unavailable.
 */
package com.mivorio.dev798759.app1041014;

import android.widget.Toast;

final class Audio600115_TrackInfoErrorRunnable implements Runnable {
	final Audio600115 outer;

	Audio600115_TrackInfoErrorRunnable(Audio600115 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
