package app.utils;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.tfp.TempFileProvider;

import java.io.File;

/**
 * Helper class used to make work with {@link TempFileProvider} easier.
 */
public final class TempFileHelper {

    private static final String TAG = TempFileHelper.class.getName();

    private TempFileHelper() {
    }

    /**
     * Creates new temporary file on external storage device.
     * <p>
     * First of all, we find a suitable external storage to write to. If it is found, use {@link
     * TempFileProvider#createTempFile(Context, File, long, CharSequence)} to create a new file.
     * <p>
     * Else, uses {@link TempFileProvider#createTempFile(Context, long, CharSequence)} instead.
     *
     * @param context          the context.
     * @param tempDirPrefix    the prefix of temporary directory (optional).
     * @param minRequiredSpace the usable space in bytes a storage must exceed to be chosen.
     * @param expirationDate   the date the file expires, in milliseconds.
     * @param tag              the file's tag, passed on to {@link TempFileProvider}.
     * @return new file.
     */
    public static File newExternalTempFile(Context context, String tempDirPrefix, long minRequiredSpace, long expirationDate, CharSequence tag) {
        // A null or empty prefix names the subdirectory "tmp".
        final File[] dirs = androidx.core.content.ContextCompat.getExternalFilesDirs(context,
                TextUtils.isEmpty(tempDirPrefix) ? "tmp" : tempDirPrefix);
        File suitable = null;
        // The scan runs from the last entry down, so a later storage in the array is chosen over
        // an earlier one when both have room.
        for (int i = dirs.length - 1; i >= 0; i--) {
            // An unavailable storage has no directory entry.
            if (dirs[i] == null) continue;
            long usableSpace = 0;
            // Before Gingerbread, free space comes from StatFs. The long cast keeps blocks times
            // block size from overflowing int, and a StatFs failure leaves 0 so that storage is
            // skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                usableSpace = dirs[i].getUsableSpace();
            else try {
                StatFs stat = new StatFs(dirs[i].getAbsolutePath());
                usableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            } catch (Throwable error) {
                Log.e("AB_AAE20A3D_9", error.getMessage(), error);
            }
            // The test is strict: a storage with exactly minRequiredSpace bytes free is not
            // chosen.
            if (usableSpace > minRequiredSpace) {
                suitable = dirs[i];
                break;
            }// if
        }// for
        Log.i("AB_AAE20A3D_9", TAG + "#newExternalTempFile() >> directory: " + suitable);
        // When no storage qualifies, TempFileProvider chooses the location itself.
        return suitable != null
                ? TempFileProvider.createTempFile(context, suitable, expirationDate, tag)
                : TempFileProvider.createTempFile(context, expirationDate, tag);
    }

}
