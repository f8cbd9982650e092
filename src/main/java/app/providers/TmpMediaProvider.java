/*
 * Serves the files behind private media and failed login rows as readable content uris, decrypting
 * them as they are read. attachInfo registers two uri patterns, and every read method matches
 * against them. query and getType look up the row in PrivateMediaProvider or FailedLoginProvider
 * and answer with a display name, size or mime type. The open methods all funnel into
 * openMediaFile, which fetches the stored file uri and the matching decrypt cipher and streams the
 * plaintext through a pipe. Lookups run with the caller's binder identity cleared, and it is
 * restored in finally blocks.
 */
package app.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import app.utils.DateFormatter;
import app.utils.FileUtils;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleContentProvider;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Serves decrypted private media and failed login photos through content Uris.
 */
public class TmpMediaProvider extends ContentProvider {

    private static final String TAG = TmpMediaProvider.class.getName();



    /** Builds the Uri of a private media item served by this provider. */
    public static Uri buildPrivateMediaUri(Context context, long id) {
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(SimpleContentProvider.getAuthority(context, TmpMediaProvider.class))
            .appendPath(PrivateMediaProvider.PrivateMediaContract.TABLE_NAME)
            .appendPath(Long.toString(id))
            .build();
    }

    /**
     * query returns these columns when the caller passes a null projection: the display name and
     * size that clients read for openable content.
     */
    private static final String[] DEFAULT_PROJECTION = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };


    /**
     * Starts empty, and attachInfo must register the patterns before any match. Otherwise every
     * uri maps to NO_MATCH and each method falls to its null or not-found branch.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);



    /** Builds the Uri of a failed login photo served by this provider. */
    public static Uri buildFailedLoginUri(Context context, long id) {
        // Same shape as buildPrivateMediaUri but under failed_logins, matching code 0; for id 7
        // the path is failed_logins/7.
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(SimpleContentProvider.getAuthority(context, TmpMediaProvider.class))
            .appendPath(FailedLoginProvider.FailedLoginContract.TABLE_NAME)
            .appendPath(Long.toString(id))
            .build();
    }



    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        // The patterns use the authority the provider was declared with, and # accepts only a
        // numeric segment. So failed_logins/7 matches code 0, while failed_logins/abc matches
        // nothing.
        uriMatcher.addURI(info.authority,
                          new StringBuilder(FailedLoginProvider.FailedLoginContract.TABLE_NAME).append("/#").toString(),
                          0);

        // Code 1 serves private_media/<id>; codes 0 and 1 are the case labels in getType, query
        // and openMediaFile.
        uriMatcher.addURI(info.authority,
                          new StringBuilder(PrivateMediaProvider.PrivateMediaContract.TABLE_NAME).append("/#").toString(),
                          1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Writes are not supported: delete, update and insert leave every table untouched and
        // report -1 or null.
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        // Failed login photos always report image/jpeg without a lookup. Private media reports the
        // mime column of its row. A missing row, a null cursor or an unmatched uri yields null.
        switch (uriMatcher.match(uri)) {
            case 0:
                return "image/jpeg";
            case 1:
                // Clearing the identity makes the nested query run as this app rather than as the
                // external caller, so the caller needs no access to PrivateMediaProvider itself.
                // The finally restores the identity even if the query throws.
                long callingId = Binder.clearCallingIdentity();
                try {
                    Cursor c = getContext().getContentResolver().query(
                        ProviderUris.getContentUri(getContext(),
                                       PrivateMediaProvider.class,
                                       PrivateMediaProvider.PrivateMediaContract.class,
                                       ContentUris.parseId(uri)),
                        new String[] { PrivateMediaProvider.PrivateMediaContract.COLUMN_MIME },
                        null, null, null);
                    try {
                        if (c != null && c.moveToFirst()) return c.getString(
                            c.getColumnIndex(PrivateMediaProvider.PrivateMediaContract.COLUMN_MIME));
                    } finally {
                        if (c != null) c.close();
                    }
                } finally {
                    Binder.restoreCallingIdentity(callingId);
                }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }



    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The pipe from openMediaFile has no known length, so the descriptor starts at offset 0
        // with UNKNOWN_LENGTH. The mode is not consulted: callers always get the read end of the
        // decryption pipe.
        return new AssetFileDescriptor(openMediaFile(uri), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal)
        throws FileNotFoundException {
        // The cancellation signal is ignored; each open overload reduces to openMediaFile.
        return openAssetFile(uri, mode);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openMediaFile(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        return openFile(uri, mode);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
        throws FileNotFoundException {
        // mimeTypeFilter and opts are not checked, so any requested type gets the same decrypted
        // stream as openAssetFile.
        return new AssetFileDescriptor(openMediaFile(uri), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                                                  CancellationSignal signal)
        throws FileNotFoundException {
        return openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor result;

        // The identity is cleared once around the whole switch so that both nested queries run as
        // this app. result is assigned on every path before the finally restores the identity.
        long callingId = Binder.clearCallingIdentity();
        try {
            switch (uriMatcher.match(uri)) {
                // For private media, the row's uri locates the stored file used for the size, and
                // original_name becomes the display name.
                case 1:
                    Cursor c = getContext().getContentResolver().query(
                        ProviderUris.getContentUri(getContext(),
                                       PrivateMediaProvider.class,
                                       PrivateMediaProvider.PrivateMediaContract.class,
                                       ContentUris.parseId(uri)),
                        new String[] {
                            PrivateMediaProvider.PrivateMediaContract.COLUMN_URI,
                            PrivateMediaProvider.PrivateMediaContract.COLUMN_ORIGINAL_NAME },
                        null, null, null);
                    try {
                        // A null or empty lookup cursor makes query return null rather than an
                        // empty cursor.
                        if (c != null && c.moveToFirst()) {
                            String value = c.getString(c.getColumnIndex(
                                PrivateMediaProvider.PrivateMediaContract.COLUMN_URI));
                            Uri fileUri = Uri.parse(value);

                            value = c.getString(c.getColumnIndex(
                                PrivateMediaProvider.PrivateMediaContract.COLUMN_ORIGINAL_NAME));

                            // One row is built over the requested columns, or over
                            // DEFAULT_PROJECTION when none is given. DISPLAY_NAME and SIZE are
                            // filled and any other column gets null, so a projection of {_data,
                            // _display_name} returns {null, original name}.
                            final String[] columns = projection != null ? projection : DEFAULT_PROJECTION;
                            final MatrixCursor matrixCursor = new MatrixCursor(columns);
                            final RowBuilder rb = matrixCursor.newRow();
                            for (String columnName : columns)
                                if (OpenableColumns.DISPLAY_NAME.equals(columnName)) rb.add(value);
                                else if (OpenableColumns.SIZE.equals(columnName)) {
                                    // The size stays -1 when FileUtils.getSize throws IOException;
                                    // the error is logged and the row is still returned.
                                    long size = -1;
                                    try {
                                        size = FileUtils.getSize(getContext(), fileUri);
                                    } catch (IOException ioe) {
                                        Log.e("AB_AAE20A3D_9", ioe.getMessage(), ioe);
                                    }
                                    rb.add(size);
                                } else rb.add(null);
                            result = matrixCursor;
                        } else result = null;
                    } finally {
                        if (c != null) c.close();
                    }
                    break;
                // A failed login row has no stored name, so the display name is the creation time
                // from _date_created, formatted by DateFormatter.formatNow; the size comes from
                // the photo uri.
                case 0:
                    c = getContext().getContentResolver().query(
                        ProviderUris.getContentUri(getContext(),
                                       FailedLoginProvider.class,
                                       FailedLoginProvider.FailedLoginContract.class,
                                       ContentUris.parseId(uri)),
                        new String[] {
                            "_date_created",
                            FailedLoginProvider.FailedLoginContract.COLUMN_PHOTO_URI },
                        null, null, null);

                    try {
                        if (c != null && c.moveToFirst()) {
                            String photoUri = c.getString(c.getColumnIndex(
                                FailedLoginProvider.FailedLoginContract.COLUMN_PHOTO_URI));
                            long dateCreated = c.getLong(c.getColumnIndex("_date_created"));

                            final String[] columns = projection != null ? projection : DEFAULT_PROJECTION;
                            final MatrixCursor matrixCursor = new MatrixCursor(columns);
                            final RowBuilder rb = matrixCursor.newRow();
                            for (String columnName : columns)
                                if (OpenableColumns.DISPLAY_NAME.equals(columnName)) rb.add(
                                    bratania.android.simpleprovider.util.Strings.toStringOrNull(DateFormatter.formatNow(dateCreated)));
                                else if (OpenableColumns.SIZE.equals(columnName)) {
                                    long size = -1;
                                    // An empty or null photo uri skips the size lookup and leaves
                                    // -1, as does an IOException.
                                    if (!TextUtils.isEmpty(photoUri)) try {
                                        size = FileUtils.getSize(getContext(), Uri.parse(photoUri));
                                    } catch (IOException ioe) {
                                        Log.e("AB_AAE20A3D_9", ioe.getMessage(), ioe);
                                    }
                                    rb.add(size);
                                } else rb.add(null);
                            result = matrixCursor;
                        } else result = null;
                    } finally {
                        if (c != null) c.close();
                    }
                    break;
                default:
                    // Any other uri, including one without a numeric id, yields a null cursor.
                    result = null;
                    break;
            }
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }



    /** Opens a pipe that streams the decrypted content of the item the Uri points to. */
    private final ParcelFileDescriptor openMediaFile(final Uri uri) throws FileNotFoundException {
        final ParcelFileDescriptor result;

        final Uri fileUri;
        final Cipher decryptCipher;

        // Lookups run as this app, and the identity is restored once openPipeHelper has returned;
        // the copy itself continues on the pipe's writer thread.
        long callingId = Binder.clearCallingIdentity();
        try {
            Cursor c;
            switch (uriMatcher.match(uri)) {
                // Failed login photos are decrypted with the FailedLoginContract cipher and
                // private media with the PrivateMediaContract cipher; both read the same settings
                // key.
                case 0:
                    c = getContext().getContentResolver().query(
                        ProviderUris.getContentUri(getContext(),
                                       FailedLoginProvider.class,
                                       FailedLoginProvider.FailedLoginContract.class,
                                       ContentUris.parseId(uri)),
                        new String[] { FailedLoginProvider.FailedLoginContract.COLUMN_PHOTO_URI },
                        null, null, null);

                    try {
                        // A missing row throws FileNotFoundException from inside the try, so the
                        // finally still closes the cursor.
                        if (c != null && c.moveToFirst()) {
                            String value = c.getString(c.getColumnIndex(
                                FailedLoginProvider.FailedLoginContract.COLUMN_PHOTO_URI));
                            fileUri = Uri.parse(value);
                            decryptCipher = FailedLoginProvider.FailedLoginContract.getDecryptCipher(getContext());
                        } else throw new FileNotFoundException("Not Found: " + uri);
                    } finally {
                        if (c != null) c.close();
                    }
                    break;
                case 1:
                    c = getContext().getContentResolver().query(
                        ProviderUris.getContentUri(getContext(),
                                       PrivateMediaProvider.class,
                                       PrivateMediaProvider.PrivateMediaContract.class,
                                       ContentUris.parseId(uri)),
                        new String[] { PrivateMediaProvider.PrivateMediaContract.COLUMN_URI },
                        null, null, null);

                    try {
                        if (c != null && c.moveToFirst()) {
                            String value = c.getString(c.getColumnIndex(
                                PrivateMediaProvider.PrivateMediaContract.COLUMN_URI));
                            fileUri = Uri.parse(value);
                            decryptCipher = PrivateMediaProvider.PrivateMediaContract.getDecryptCipher(getContext());
                        } else throw new FileNotFoundException("Not Found: " + uri);
                    } finally {
                        if (c != null) c.close();
                    }
                    break;
                default:
                    fileUri = null;
                    decryptCipher = null;
                    break;
            }

            // The default branch leaves both values null, so an unmatched uri is reported as not
            // found, just like a missing row.
            if (fileUri == null || decryptCipher == null) throw new FileNotFoundException("Not Found: " + uri);

            // openPipeHelper creates a pipe, hands the write end and fileUri to the writer on a
            // background thread, and returns the read end at once. The caller reads plaintext as
            // it is produced.
            result = openPipeHelper(uri, null, null, fileUri, new PipeDataWriter<Uri>() {
                @Override
                public void writeDataToPipe(ParcelFileDescriptor out, Uri uri, String mimeType, Bundle opts,
                                            Uri args) {

                    copyDecryptedToPipe(out, uri, mimeType, opts, args);
                }

                public void copyDecryptedToPipe(
                    ParcelFileDescriptor out, Uri uri, String mimeType, Bundle opts, Uri fileUri) {
                    try {
                        InputStream in = new CipherInputStream(getContext().getContentResolver()
                                                                   .openInputStream(fileUri), decryptCipher);
                        try {
                            OutputStream os = new FileOutputStream(out.getFileDescriptor());
                            try {
                                // Copies in 8192-byte chunks until read returns -1; a zero-length
                                // read writes nothing, and the loop reads again.
                                byte[] b = new byte[8192];
                                int n;
                                while (true) {
                                    n = in.read(b);
                                    if (n < 0) break;
                                    if (n > 0) os.write(b, 0, n);
                                }
                            } finally {
                                // Closing the output stream closes the write end's descriptor,
                                // which is how the reader sees end of stream. The input stream,
                                // and with it the source, closes after that.
                                os.close();
                            }
                        } finally {
                            in.close();
                        }
                    } catch (Throwable t) {
                        // Any failure, such as a decryption error or an unreadable source, is only
                        // logged. The reader then sees the stream end early, with whatever was
                        // already written.
                        Log.e("AB_AAE20A3D_9", t.getMessage(), t);
                    }
                }
            });
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }

        return result;
    }

}
