/*
 * STAND-IN: the ad service (banner ads) is outside this project and is not rebuilt. This plain
 * stand-in shows no ad: the banner space stays empty and hidden, and resume does nothing.
 */
package com.mivorio.dev798759.app1041014;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner into layout; with no ad service the layout stays empty and hidden. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Would resume the ads after the screen restarts. */
    public static void resume() {
    }
}
