/*
 * Gives the screens two app-wide values: the accent colour, resolved through ThemeUtils from the
 * theme attribute colorAccent, and the app's label as a plain string.
 */
package com.mivorio.dev798759.app1041014;

import android.content.Context;

/**
 * The app's accent colour and name.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The theme's accent colour; the screens look it up once and keep it. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name (its label), as shared in "listening to ...". The share text is plain, so
     * accentColor does not colour it.
     */
    public static String getName(Context context, int accentColor) {
        // Each call loads the label again through the package manager; nothing is cached here.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
