package bratania.android.tfp;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleContentProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.TimestampedTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.util.ContentOperations;
import bratania.android.simpleprovider.util.Strings;

import java.io.File;
import java.util.UUID;

public class TempFileProvider extends SimpleContentProvider {

    /**
     * Gives "temp-file-provider.12a35856-47d4-4822-a439-7b20b82ecdf9.temp-files". It must match
     * the authority declared for this provider.
     */
    public static final String AUTHORITY = Strings.join('.', new Object[] { "temp-file-provider",
            "12a35856-47d4-4822-a439-7b20b82ecdf9", "temp-files" });

    /**
     * Creates a temporary file with unique name. The temporary file will be stored in
     * {@code context.getDir(AUTHORITY)}.
     * 
     * @param context The context.
     * @param expirationDate The the date the temporary is expired, also milliseconds.
     * @param tag The tag.
     * @return The temporary file.
     * @see #createTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)
     * @see File#createTempFile(String, String, File)
     */
    public static File createTempFile(final Context context, final long expirationDate, final CharSequence tag) {
        // A null prefix and a null suffix are left out of the name.
        return createTempFile(context, expirationDate, null, null, tag);
    }

    /**
     * Creates a temporary file with unique name. The temporary file will be stored in
     * {@code context.getDir(AUTHORITY)}.
     * 
     * @param context The context.
     * @param expirationDate The the date the temporary is expired, also milliseconds.
     * @param prefix The prefix.
     * @param suffix The suffix.
     * @param tag The tag.
     * @return The temporary file.
     * @see #createTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)
     * @see File#createTempFile(String, String, File)
     */
    public static File createTempFile(final Context context, final long expirationDate, final CharSequence prefix,
                                      final CharSequence suffix, final CharSequence tag) {
        return createTempFile(context, TempFileProvider.class, expirationDate, prefix, suffix, tag);
    }

    /**
     * Creates a temporary file with unique name.
     * 
     * @param context The context.
     * @param directory The directory.
     * @param expirationDate The the date the temporary is expired, also milliseconds.
     * @param tag The tag.
     * @return The temporary file.
     * @see #createTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, long, CharSequence)
     * @see #createTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)
     * @see File#createTempFile(String, String, File)
     */
    public static File createTempFile(final Context context, final File directory, final long expirationDate,
                                      final CharSequence tag) {
        return createTempFile(context, directory, expirationDate, null, null, tag);
    }

    /**
     * Creates a temporary file with unique name.
     * 
     * @param context The context.
     * @param directory The directory.
     * @param expirationDate The the date the temporary is expired, also milliseconds.
     * @param prefix The prefix.
     * @param suffix The suffix.
     * @param tag The tag.
     * @return The temporary file.
     * @see #createTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, long, CharSequence)
     * @see #createTempFile(Context, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)
     * @see File#createTempFile(String, String, File)
     */
    public static File createTempFile(final Context context, final File directory, final long expirationDate,
                                      final CharSequence prefix, final CharSequence suffix, final CharSequence tag) {
        return createTempFile(context, TempFileProvider.class, directory, expirationDate, prefix, suffix, tag);
    }

    /**
     * Creates a temporary file with unique name. The temporary file will be stored in
     * {@code context.getDir(AUTHORITY)}.
     * 
     * @param context The context.
     * @param providerClass Provider class.
     * @param expirationDate The the date the temporary is expired, also milliseconds.
     * @param prefix The prefix.
     * @param suffix The suffix.
     * @param tag The tag.
     * @return The temporary file.
     * @see #createTempFile(Context, long, CharSequence)
     * @see #createTempFile(Context, File, long, CharSequence)
     * @see #createTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)
     * @see File#createTempFile(String, String)
     */
    public static File createTempFile(final Context context, final Class<? extends TempFileProvider> providerClass,
                                      final long expirationDate, final CharSequence prefix,
                                      final CharSequence suffix, final CharSequence tag) {
        // The directory is private to the app and named after the authority. getDir creates it if
        // it does not exist.
        return createTempFile(context, providerClass, context.getDir(AUTHORITY, Context.MODE_PRIVATE), expirationDate,
                prefix, suffix, tag);
    }

    /**
     * Creates temporary file with unique name.
     * 
     * @param context The context.
     * @param providerClass Provider class.
     * @param parentDirectory The directory where the temporary file will be put.
     * @param expirationDate The the date the temporary is expired, also milliseconds.
     * @param prefix The prefix.
     * @param suffix The suffix.
     * @param tag The tag.
     * @return The temporary file, or {@code null} if the current thread was interrupted.
     * @see #createTempFile(Context, File, long, CharSequence)
     * @see #createTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)
     * @see #createTempFile(Context, long, CharSequence)
     * @see File#createTempFile(String, String)
     */
    public static File createTempFile(final Context context, final Class<? extends TempFileProvider> providerClass,
                                      final File parentDirectory, final long expirationDate, final CharSequence prefix,
                                      final CharSequence suffix, final CharSequence tag) {
        File result = null;
        // New names are tried until one does not exist. Only the name is reserved here; no file is
        // created on disk.
        do {
            if (result != null)
                result = null;

            if (Thread.currentThread().isInterrupted())
                break;

            // The name is "<uuid>__<millis>", with "prefix__" added before it and "__suffix" added
            // after it when given.
            String filename = String.format("%s__%s", UUID.randomUUID(), System.currentTimeMillis());
            if (prefix != null)
                filename = prefix + "__" + filename;
            if (suffix != null)
                filename = filename + "__" + suffix;
            result = new File(parentDirectory, filename);
        } while (result.exists());

        // result is null only when the thread was interrupted. In that case no row is inserted and
        // null is returned.
        if (result != null) {
            final Uri uri = ProviderUris.getContentUri(context,
                    providerClass, TempFileColumns.class);
            ContentProviderOperation.Builder builder = ContentOperations.insert(uri)
                    .withValue(TempFileColumns.COLUMN_FILE_PATH, result.getAbsolutePath())
                    .withValue(TempFileColumns.COLUMN_EXPIRATION_DATE, expirationDate);
            // A null tag leaves the column unset, so tag-filtered cleanups never match this file.
            if (tag != null)
                builder = builder.withValue(TempFileColumns.COLUMN_TAG, tag.toString());
            // The row is recorded through the executor; the cleaner later finds the file by this
            // absolute path.
            CPOExecutor.BatchBuilder.newInstance(context, null, uri.getAuthority()).addOperation(builder.build())
                    .execute();
        }

        return result;
    }

    public static void deleteTempFile(final Context context, final File file) {
        deleteTempFile(context, TempFileProvider.class, file);
    }

    public static void deleteTempFile(final Context context, final Class<? extends TempFileProvider> providerClass,
                                      final File file) {
        // The row is removed even if the file delete fails; the delete result is ignored.
        file.delete();
        final Uri uri = ProviderUris.getContentUri(context,
                providerClass, TempFileColumns.class);
        // The row is matched by exact absolute path, the same form createTempFile stored.
        ContentProviderOperation cpo = ContentOperations
                .deleteWhere(uri,
                        TempFileColumns.COLUMN_FILE_PATH + '='
                                + DatabaseUtils.sqlEscapeString(file.getAbsolutePath()))
                .build();
        CPOExecutor.BatchBuilder.newInstance(context, null, uri.getAuthority()).addOperation(cpo).execute();
    }

    /* Temporary file columns */
    @Table(name = "temp_files")
    public interface TempFileColumns extends TimestampedTable {

        /**
         * File path.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_FILE_PATH      = "file_path";

        /**
         * When the temporary file expires, in milliseconds as from {@link System#currentTimeMillis()}.
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_EXPIRATION_DATE = "expiration_date";

        /**
         * Optional label used to restrict cleanup to one group of files.
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_TAG             = "tag";
    }

    @Override
    protected String getAuthority() {
        return AUTHORITY;
    }

    @Override
    protected Class<?>[] getTableContainers() {
        // The provider scans this class for nested table interfaces such as TempFileColumns.
        return new Class<?>[] { TempFileProvider.class };
    }

}
