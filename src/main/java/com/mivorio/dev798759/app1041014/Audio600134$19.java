package com.mivorio.dev798759.app1041014;

import android.widget.Toast;

final class Audio600134$19 implements Runnable {
         final  Audio600134 this$0;

        Audio600134$19( Audio600134 audio600134) {
            this.this$0 = audio600134;
        }

        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            // Dismisses dialog 3. A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText( this.this$0, R.string.unable_to_get_track_info, 1).show();
        }
    
}
