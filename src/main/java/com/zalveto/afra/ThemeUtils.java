/*
 * Reads resource ids and colors from Android themes. Lookups go through a Theme, either the
 * context's own or one built from a theme resource by getTheme, and use black or a caller's
 * fallback when the attribute is absent.
 */
package com.zalveto.afra;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when the theme lacks it.
     */
    static int getAttrResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value; an attribute that
        // ends in a plain value rather than a resource also gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId).getTheme();
    }

    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * The theme's secondary text color, or fallback when it has none.
     */
    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0xFF000000);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        final android.content.res.TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled even when getColor throws, which returns it to the shared
            // pool.
            array.recycle();
        }
    }
}
