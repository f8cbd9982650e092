package app.utils;

import android.graphics.Bitmap;

/**
 * Utilities for bitmaps.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }// BitmapUtils()

    /**
     * Gets the number of bytes that hold the pixels of a bitmap.
     *
     * @param bitmap the bitmap.
     * @return its byte count, the size a file of it needs at most.
     */
    public static int getByteCount(final Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }// getByteCount()

}// BitmapUtils
