package com.valtavel.telaouat;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the context's theme gives the attribute, such as the style named by
     * toolbar_theme; 0 when the theme does not set it or sets a plain value.
     */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * A theme holding only the given style, so its attributes are the style's own.
     */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's colorPrimary, or black when it has none.
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary colour (colorAccent), or the fallback when it has none.
     */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    /**
     * The colour the context's theme gives the attribute, or black when it has none.
     */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    // a colour state list gives its default colour
    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
