package bratania.android.utils;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads values from the theme of a context.
 */
public final class ThemeUtils {

    /**
     * Utility class.
     */
    private ThemeUtils() {
    }// constructor

    /**
     * Resolves a color attribute of the context's theme.
     *
     * @param context      the context whose theme is read.
     * @param attr         the attribute, such as {@code R.attr.colorPrimary}.
     * @param defaultColor the color given when the theme has no such color.
     * @return the color.
     */
    public static int resolveColor(Context context, int attr, int defaultColor) {
        // The array holds one attribute, so its value is at index 0.
        final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // A TypedArray must be recycled after use; the finally does it even when getColor()
            // throws.
            array.recycle();
        }
    }// resolveColor()

}
