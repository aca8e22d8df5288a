/*
 * Runnable bound to one Audio600134 that removes dialog 3 and shows a long toast that track info
 * is unavailable, using the owner as the toast's Context.
 */
package com.mivorio.dev798759.app1041014;

import android.widget.Toast;

final class Audio600134_TrackInfoErrorRunnable implements Runnable {
         final Audio600134 owner;

        Audio600134_TrackInfoErrorRunnable( Audio600134 audio600134) {
            this.owner = audio600134;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            // Dismisses dialog 3.
            Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    
}
