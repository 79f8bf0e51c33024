package com.zentetix.alge017;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** @return the resource that the theme attribute names, or 0 */
    public static int resolveAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Resolving references follows the attribute through to the resource it names. When the
        // theme lacks the attribute, the result is 0, which names no resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** @return the context with the style applied */
    public static Context getTheme(Context context, int styleId)
    {
        return new ContextThemeWrapper(context, styleId);
    }

    /** @return the primary text colour of the themed context */
    public static int getColor(Context themed)
    {
        // The fixed colour is used only when the theme gives no primary text colour.
        return color(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** @return the accent colour of the themed context, or the fallback */
    public static int getColor(Context themed, int fallbackColor)
    {
        return color(themed, android.R.attr.colorAccent, fallbackColor);
    }

    private static int color(Context themed, int attr, int fallbackColor)
    {
        TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            // Recycled in finally, so the array is released even when getColor throws.
            values.recycle();
        }
    }
}
