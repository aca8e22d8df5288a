/*
 * Runnable holding one Audio600119, used both for removeDialog and as the toast's Context, so the
 * owner has to be a Context.
 */
package com.mivorio.dev798759.app1041014;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio600119_TrackInfoErrorRunnable implements Runnable {

    final Audio600119 owner;

    Audio600119_TrackInfoErrorRunnable(Audio600119 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
