package app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for working with file and content uris.
 */
public final class FileUtils {

    /** Gets display name of {@code uri}. */
    public static String getDisplayName(final Context context, final Uri uri) {
        // Only "file" uris are answered from the path itself. Every other uri goes through the
        // content resolver, and any failure there is logged and gives null.
        String result = null;
        if ("file".equals(uri.getScheme())) result = uri.getLastPathSegment();
        else {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
                // A null or empty cursor leaves the result null.
                if (cursor != null && cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
            } catch (Throwable error) {
                Log.e("AB_AAE20A3D_9", error.getMessage(), error);
            } finally {
                if (cursor != null) cursor.close();
            }// try-catch-finally
        }// if-else
        return result;
    }// getDisplayName()

    /**
     * Gets size of {@code uri}.
     *
     * @param context the context.
     * @param uri     the uri.
     * @return size in bytes.
     * @throws IOException any i/o error.
     */
    public static long getSize(final Context context, final Uri uri) throws IOException {
        // The result stays -1 when a content query returns no row.
        long result = -1;
        if ("file".equals(uri.getScheme())) result = new File(uri.getPath()).length();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && "content".equals(uri.getScheme())) {
            // Documents and other openable content give their size in the same "_size" column.
            Cursor cursor = null;
            // Unlike getDisplayName(), query errors are not caught here and reach the caller.
            try {
                cursor = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                    result = cursor.getLong(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));

            } finally {
                if (cursor != null) cursor.close();
            }// finally
        } else {
            // Used for other schemes and for content before KitKat. available() is the count
            // readable without blocking, which can be less than the full size.
            final InputStream input = context.getContentResolver().openInputStream(uri);
            try {
                result = input.available();
            } finally {
                input.close();
            }// finally
        }// if-else
        return result;
    }// getSize()

    /**
     * Deletes {@code uri}.
     *
     * @param context the context.
     * @param uri     the uri.
     * @return {@code true} if successfully deleted.
     * @throws FileNotFoundException if the file is not found.
     */
    public static boolean deleteFile(final Context context, final Uri uri) throws FileNotFoundException {
        // File uris are deleted on disk. Other uris are deleted only when they are document uris;
        // otherwise the method returns false without trying.
        return "file".equals(uri.getScheme()) ? new File(uri.getPath()).delete()
                : DocumentsContract.isDocumentUri(context, uri)
                && DocumentsContract.deleteDocument(context.getContentResolver(), uri);
    }// deleteFile()

}
