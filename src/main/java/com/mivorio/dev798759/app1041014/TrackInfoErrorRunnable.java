/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev798759.app1041014;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {

    final Audio600141 owner;

    TrackInfoErrorRunnable(Audio600141 aOwner) {
        owner = aOwner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
