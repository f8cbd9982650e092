package bratania.android.simpleprovider.util;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Utility class for {@link android.content.ContentProviderOperation}.
 * 
 */
public final class ContentOperations {

    /**
     * {@link ContentProviderOperation#newInsert(Uri)}.
     * 
     * @param uri The content uri.
     * @return {@link ContentProviderOperation.Builder}
     */
    public static ContentProviderOperation.Builder insert(final Uri uri) {
        // Returns a fresh builder each call; the caller adds values or a selection and calls
        // build() to get the immutable operation.
        return ContentProviderOperation.newInsert(uri);
    }

    /**
     * {@link ContentProviderOperation#newUpdate(Uri)}.
     * 
     * @param uri The content uri.
     * @return {@link ContentProviderOperation.Builder}
     */
    public static ContentProviderOperation.Builder update(final Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    /**
     * {@link ContentProviderOperation#newDelete(Uri)}.
     * 
     * @param uri The content uri.
     * @return {@link ContentProviderOperation.Builder}
     */
    public static ContentProviderOperation.Builder delete(final Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    /**
     * Equivalent to
     * 
     * <pre>
     * update(uri).withSelection(selection, null);
     * </pre>
     * 
     * @param uri The content uri.
     * @param selection The selection.
     * @return {@link ContentProviderOperation.Builder}
     */
    public static ContentProviderOperation.Builder updateWhere(final Uri uri, final String selection) {
        return updateWhere(uri, selection, null);
    }

    /**
     * Equivalent to
     * 
     * <pre>
     * update(uri).withSelection(selection, selectionArgs);
     * </pre>
     * 
     * @param uri The content uri.
     * @param selection The selection.
     * @param selectionArgs Selection args.
     * @return {@link ContentProviderOperation.Builder}
     */
    public static ContentProviderOperation.Builder updateWhere(final Uri uri, final String selection,
            final String[] selectionArgs) {
        // A null selection updates every row the uri matches, so callers should narrow it unless
        // that is intended.
        return update(uri).withSelection(selection, selectionArgs);
    }

    /**
     * Equivalent to
     * 
     * <pre>
     * delete(uri).withSelection(selection, null);
     * </pre>
     * 
     * @param uri The content uri.
     * @param selection The selection.
     * @return {@link ContentProviderOperation.Builder}
     */
    public static ContentProviderOperation.Builder deleteWhere(final Uri uri, final String selection) {
        // Null args are fine when the selection has no "?" placeholders; any placeholder left
        // unbound makes the provider reject the query.
        return deleteWhere(uri, selection, null);
    }

    /**
     * Equivalent to
     * 
     * <pre>
     * delete(uri).withSelection(selection, selectionArgs);
     * </pre>
     * 
     * @param uri The content uri.
     * @param selection The selection.
     * @param selectionArgs Selection args.
     * @return {@link ContentProviderOperation.Builder}
     */
    public static ContentProviderOperation.Builder deleteWhere(final Uri uri, final String selection,
            final String[] selectionArgs) {
        // As with updates, a null selection deletes every row under the uri.
        return delete(uri).withSelection(selection, selectionArgs);
    }

    /**
     * Creates a new list of operations. Also adds the operations if any.
     * 
     * @param operations List of operations to be added to the result list.
     * @return New list of operations.
     */
    public static ArrayList<ContentProviderOperation> toList(final ContentProviderOperation... operations) {
        // Always a new mutable ArrayList, because ContentResolver.applyBatch takes an ArrayList
        // and callers append to it later.
        final ArrayList<ContentProviderOperation> result = new ArrayList<ContentProviderOperation>();
        // A null or empty varargs array gives an empty list instead of failing.
        if (operations != null && operations.length > 0)
            Collections.addAll(result, operations);

        return result;
    }

}
