/*
 * Turns theme attributes into resource ids, wrapped contexts and ARGB colours. Each helper queries
 * the given context's theme once and returns 0 or a fixed default when the attribute is unset.
 * Every TypedArray it obtains is recycled in a finally block.
 */
package com.mivorio.dev798759.app1041014;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the screens' colours from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at (e.g. R.attr.toolbar_theme), 0 if unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to the final
        // resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A context that draws with the given theme on top of context's own. */
    public static Context createThemedContext(Context context, int themeResId) {
        // Attributes the overlay theme leaves out still come from the base context's theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the (themed) context: the colour of its icons and titles. */
    public static int getIconColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** color faded by the theme's disabledAlpha: the same icon, inactive. */
    public static int getInactiveIconColor(Context themedContext, int color) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            // 0.5 when the theme sets no disabledAlpha.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // Only the alpha byte changes: opaque 0xFF212121 at 0.5 gives 255 × 0.5 = 127.5, rounded
        // to 128, so the result is 0x80212121.
        return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /** The colour a theme attribute gives (e.g. R.attr.colorPrimary), 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
