package com.belvetra.musicayletras.baruwe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The style a theme attribute points at, 0 when the theme has none.
     */
    static int getStyleAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour of a style.
     */
    static int getStyleColors(Context context, int styleRes) {
        TypedArray attributes = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.textColorPrimary});
        int color = attributes.getColor(0, Color.BLACK);
        attributes.recycle();
        return color;
    }

    static int getPrimaryColor(int themeColors) {
        return themeColors | 0xFF000000;
    }

    /**
     * The primary colour at half opacity, so inactive indicators stand apart from active ones.
     */
    static int getSecondaryColor(int themeColors, int primary) {
        return (primary & 0x00FFFFFF) | 0x80000000;
    }
}
