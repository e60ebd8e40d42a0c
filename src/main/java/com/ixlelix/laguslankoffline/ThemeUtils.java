package com.ixlelix.laguslankoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme's colour for attr, or 0 when the theme gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The resource id that the theme gives attr, or 0 when none.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The current theme with the style laid over it.
     */
    static Resources.Theme resolveStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The style's android:textColorPrimary.
     */
    static int getPrimaryColor(Resources.Theme style) {
        TypedArray array = style.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /**
     * The colour with its alpha scaled by the style's android:disabledAlpha.
     */
    static int tint(Resources.Theme style, int color) {
        TypedArray array = style.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
