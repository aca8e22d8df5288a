/*
 * Runnable holding one Audio600131, used for removeDialog and as the toast's Context, so the owner
 * has to be a Context.
 */
package com.mivorio.dev798759.app1041014;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio600131_TrackInfoErrorRunnable implements Runnable {

    final Audio600131 owner;

    Audio600131_TrackInfoErrorRunnable(Audio600131 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
