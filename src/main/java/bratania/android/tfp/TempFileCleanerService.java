/*
 * Deletes temporary files recorded in a provider table and removes their rows, driven by intents
 * built with CleanerBuilder. scheduleCleanUp hands a pending intent for this service to
 * CommandReceiver.schedule for a given time. onStartCommand passes each clean-up intent to a
 * CleanUpTask through execute. The task either cleans the ids and paths carried in the intent, or
 * sweeps all expired rows and then schedules itself again for the earliest expiration still
 * pending. Every step checks the thread's interrupt flag, and pending intents are sent at the end
 * only when the thread was not interrupted.
 */
package bratania.android.tfp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.util.ContentOperations;
import bratania.android.simpleprovider.util.Strings;
import bratania.android.tfp.TempFileProvider.TempFileColumns;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class TempFileCleanerService extends WakeLockService2 {

    /**
     * Used as the prefix of the action and extra keys, so the action becomes the fully qualified
     * class name followed by ".CLEAN_UP_TEMP_FILES".
     */
    private static final String className = TempFileCleanerService.class.getName();

    public static final String ACTION_CLEAN_UP_TEMP_FILES = className + '.' + "CLEAN_UP_TEMP_FILES";

    public static final String EXTRA_TEMP_FILE_PROVIDER_CLASS = className + '.' + "TEMP_FILE_PROVIDER_CLASS";
    public static final String EXTRA_TEMP_FILE_IDS            = className + '.' + "TEMP_FILE_IDS";
    public static final String EXTRA_TEMP_FILE_PATHS          = className + '.' + "TEMP_FILE_PATHS";
    public static final String EXTRA_TEMP_FILE_TAG            = className + '.' + "TEMP_FILE_TAG";

    /**
     * Data URI of the cleaner intents. Builders append the action and, for forCleanUpWithId, a key
     * segment, so intents for different keys differ in data and Android treats their pending
     * intents as distinct.
     */
    private static final Uri baseUri = new Uri.Builder()
            .authority("temp-file-provider.12a35856-47d4-4822-a439-7b20b82ecdf9").appendPath(className).build();

    /**
     * Schedules cleaning up of expired temporary files at the given time.
     * 
     * <p>
     * This convenience method will do the same as:
     * 
     * <pre>
     * TempFileCleanerService.scheduleCleanUp(context, TempFileProvider.class, expirationDate);
     * </pre>
     * 
     * </p>
     * 
     * <p>
     * This method will schedule all expired temporary files, regardless of the tag.
     * </p>
     * 
     * @param context The context.
     * @param expirationDate The expiration date.
     * @see #scheduleCleanUp(Context, Class, long)
     */
    public static void scheduleCleanUp(final Context context, long expirationDate) {
        // Uses TempFileProvider.class as the provider.
        scheduleCleanUp(context, TempFileProvider.class, expirationDate);
    }

    /**
     * Schedules cleaning up of expired temporary files of the given provider at the given time.
     * 
     * <p>
     * This method will schedule all expired temporary files, regardless of the tag.
     * </p>
     * 
     * @param context The context.
     * @param providerClass Class of the provider.
     * @param expirationDate The expiration date.
     * @see #scheduleCleanUp(Context, long)
     */
    public static void scheduleCleanUp(final Context context,
                                       final Class<? extends TempFileProvider> providerClass, long expirationDate) {
        // The intent carries no ids, paths or tag, so the task takes the expired-files branch and
        // sweeps every tag.
        final CleanerBuilder builder = CleanerBuilder.forCleanUp(context).setProviderClass(providerClass);

        // Request code 0, FLAG_UPDATE_CURRENT and a fixed data URI make a later call reuse the
        // same pending intent and replace its extras. The data URI is also passed to
        // CommandReceiver.schedule along with the time.
        CommandReceiver.schedule(context, builder.createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT),
                builder.getIntent().getData(), expirationDate, 30000L);
    }

    /**
     * Fluent intent builder; each setter returns this, cast to whatever subtype T the caller
     * expects, so chained calls can keep a subclass type.
     */
    public static class CleanerBuilder extends WakeLockService2.ServicePendingIntent {

        private CleanerBuilder(final Context context, final String action) {
            // Data URI is baseUri plus the action as one more path segment.
            this(context, action, baseUri.buildUpon().appendPath(action).build());
        }

        private CleanerBuilder(final Context context, final String action, Uri uri) {
            super(context, TempFileCleanerService.class, action, uri);
        }

        /**
         * Creates a builder for cleaning up temporary files.
         * 
         * @param context The context.
         * @return Intent's builder for {@code TempFileCleanerService}.
         */
        public static CleanerBuilder forCleanUp(final Context context) {
            return new CleanerBuilder(context, ACTION_CLEAN_UP_TEMP_FILES);
        }

        /**
         * Adds key.toString() as a further path segment, giving each key its own data URI and so
         * its own pending intent; key must not be null.
         */
        public static CleanerBuilder forCleanUpWithId(final Context context, final Object key) {
            return new CleanerBuilder(context, ACTION_CLEAN_UP_TEMP_FILES,
                    baseUri.buildUpon().appendPath(ACTION_CLEAN_UP_TEMP_FILES).appendPath(key.toString()).build());
        }

        @SuppressWarnings("unchecked")
        public <T extends CleanerBuilder> T setProviderClass(final Class<? extends TempFileProvider> providerClass) {
            // A Class is Serializable, so it goes in as a serializable extra, and CleanUpTask
            // reads it back with getSerializableExtra.
            getIntent().putExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS, providerClass);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends CleanerBuilder> T setTempFilePaths(final ArrayList<CharSequence> tempFilePaths) {
            // On FROYO and later the list is stored as a CharSequence array-list extra, before
            // that as a serializable extra. addTempFilePaths and CleanUpTask.run use the same
            // version test, so writing and reading must stay in step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                getIntent().putCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS, tempFilePaths);
            else
                getIntent().putExtra(EXTRA_TEMP_FILE_PATHS, tempFilePaths);
            // This overload replaces any paths already set.
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends CleanerBuilder> T setTempFilePaths(final Collection<CharSequence> tempFilePaths) {
            // A null or an ArrayList is passed straight through; any other collection is first
            // copied into a new ArrayList, since the extra needs an ArrayList.
            if (tempFilePaths == null || tempFilePaths instanceof ArrayList)
                return setTempFilePaths((ArrayList<CharSequence>) tempFilePaths);

            final ArrayList<CharSequence> list = new ArrayList<CharSequence>();
            list.addAll(tempFilePaths);
            return setTempFilePaths(list);
        }

        @SuppressWarnings("unchecked")
        public <T extends CleanerBuilder> T setTempFilePaths(final CharSequence... tempFilePaths) {
            // Unlike the collection overloads, this one appends through addTempFilePaths. A null
            // or empty array leaves the intent unchanged.
            if (tempFilePaths == null || tempFilePaths.length == 0)
                return (T) this;

            final ArrayList<CharSequence> list = new ArrayList<CharSequence>();
            Collections.addAll(list, tempFilePaths);
            return addTempFilePaths(list);
        }

        @SuppressWarnings("unchecked")
        public <T extends CleanerBuilder> T addTempFilePaths(final Collection<CharSequence> tempFilePaths) {
            if (tempFilePaths == null || tempFilePaths.isEmpty())
                return (T) this;

            final ArrayList<CharSequence> paths;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                paths = getIntent().getCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS);
            else
                paths = (ArrayList<CharSequence>) getIntent().getSerializableExtra(EXTRA_TEMP_FILE_PATHS);

            // When no paths are stored yet, the given ones become the new list.
            if (paths == null)
                return setTempFilePaths(tempFilePaths);

            // Merges old and new, e.g. stored [a] plus [b, c] is written back as [a, b, c].
            // Duplicates are kept.
            paths.addAll(tempFilePaths);
            return setTempFilePaths(paths);
        }
    }

    /**
     * Holds logic for cleaning up files and deleting their records in the provider.
     * 
     * <p>
     * Here are logic use for this task:
     * <ol>
     * <li>If EXTRA_TEMP_FILE_IDS or EXTRA_TEMP_FILE_PATHS is specified, then do files-cleaning based on
     * EXTRA_TEMP_FILE_IDS, then EXTRA_TEMP_FILE_PATHS.</li>
     * <li>Otherwise, do files-cleaning that are expired.</li>
     * </ol>
     * </p>
     * 
     */
    private class CleanUpTask implements Runnable {

        /**
         * The task keeps its start intent so that sendPendingIntents can be passed the same intent when
         * the work ends.
         */
        private final Intent                          intent;
        /**
         * Provider whose table is cleaned; defaults to TempFileProvider.class.
         */
        private final Class<? extends TempFileProvider> providerClass;
        /**
         * Only filters the expired sweep. Null or empty means rows of any tag.
         */
        private final CharSequence                    tag;

        public CleanUpTask(final Intent intent) {
            this.intent = intent;

            @SuppressWarnings("unchecked")
            final Class<? extends TempFileProvider> providerClass = (Class<? extends TempFileProvider>) intent
                    .getSerializableExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS);
            // A missing extra falls back to TempFileProvider.class, so an intent that never had
            // its provider set still works.
            this.providerClass = providerClass == null ? TempFileProvider.class : providerClass;
            tag = intent.getCharSequenceExtra(EXTRA_TEMP_FILE_TAG);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            try {
                // If either extra is present, the expired sweep is skipped entirely, even when
                // both lists turn out empty.
                if (intent.hasExtra(EXTRA_TEMP_FILE_IDS) || intent.hasExtra(EXTRA_TEMP_FILE_PATHS)) {
                    final ArrayList<Long> fileIds = (ArrayList<Long>) intent
                            .getSerializableExtra(EXTRA_TEMP_FILE_IDS);
                    // Ids are cleaned before paths.
                    if (fileIds != null && !fileIds.isEmpty())
                        cleanFilesById(fileIds);

                    final ArrayList<CharSequence> filePaths;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        filePaths = intent.getCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS);
                    else
                        filePaths = (ArrayList<CharSequence>) intent.getSerializableExtra(EXTRA_TEMP_FILE_PATHS);
                    if (filePaths != null && !filePaths.isEmpty())
                        cleanFilesByPath(filePaths);
                } else {
                    cleanExpiredFiles();
                }
            } finally {
                // Sitting in finally, this still sends the pending intents when a clean step
                // throws, but not after an interrupt.
                if (!Thread.currentThread().isInterrupted())
                    sendPendingIntents(intent);
            }
        }

        /**
         * Reads expired rows in pages of at most 300, oldest created first. Each file is deleted
         * and its row deletion queued; the batch is applied and the query rerun until a page is
         * empty, the sweep gets stuck or the thread is interrupted. Finally the next run is
         * scheduled.
         */
        private void cleanExpiredFiles() {
            final Uri uri = ProviderUris.getContentUri(getContext(),
                    providerClass, TempFileColumns.class);
            final String[] projection = { BaseTable._ID, TempFileColumns.COLUMN_FILE_PATH };
            final String selection;
            final long now = System.currentTimeMillis();
            // Built by joining with spaces, e.g. now = 5000 gives "expiration_date <= 5000", and
            // with a tag "... AND tag = 'x'", the tag quoted by sqlEscapeString.
            if (TextUtils.isEmpty(tag))
                selection = Strings.join(new Object[] { TempFileColumns.COLUMN_EXPIRATION_DATE, "<=", now });
            else
                selection = Strings.join(new Object[] { TempFileColumns.COLUMN_EXPIRATION_DATE, "<=", now, "AND",
                        TempFileColumns.COLUMN_TAG, '=', DatabaseUtils.sqlEscapeString(tag.toString()) });
            // The sort order carries the limit after the column, "_date_created LIMIT 300", which
            // caps each page.
            final String sortOrder = Strings.join(new Object[] { "_date_created", "LIMIT", 300 });
            Cursor cursor = getContentResolver().query(uri, projection, selection, null, sortOrder);
            File undeletableFile = null;
            boolean stuck = false;
            // Each pass removes the rows of deleted files, so the rerun query returns the
            // following rows.
            while (cursor != null) {
                ArrayList<ContentProviderOperation> ops = null;
                try {
                    // An empty page ends the sweep; the finally block still closes the cursor.
                    if (!cursor.moveToFirst())
                        break;

                    do {
                        // Leaves only the inner loop; operations gathered so far are still applied
                        // below.
                        if (Thread.currentThread().isInterrupted())
                            break;

                        final String path = cursor.getString(cursor
                                .getColumnIndex(TempFileColumns.COLUMN_FILE_PATH));
                        if (!TextUtils.isEmpty(path)) {
                            final File file = new File(path);
                            // A path that is not an existing regular file counts as gone and its
                            // row is still deleted. Only a file that exists but fails to delete
                            // keeps its row.
                            if (file.isFile() && !file.delete()) {
                                /*
                                 * Remember the first file that cannot be deleted. Meeting it again means only
                                 * undeletable files are left.
                                 */
                                if (undeletableFile == null) {
                                    undeletableFile = file;
                                } else if (undeletableFile.equals(file)) {
                                    // Undeletable rows stay and come back in later pages, e.g.
                                    // file X fails on page one and is met again at the front of
                                    // page two; then no progress is possible and the sweep stops.
                                    stuck = true;
                                    break;
                                }
                                // In a do-while, continue jumps to the moveToNext test, so the row
                                // is skipped without queuing its deletion.
                                continue;
                            }
                        }

                        if (ops == null)
                            ops = ContentOperations.toList();

                        ops.add(ContentOperations
                                .delete(ContentUris.withAppendedId(uri, cursor.getLong(cursor.getColumnIndex(BaseTable._ID))))
                                .build());
                    } while (cursor.moveToNext());
                } finally {
                    cursor.close();
                }

                if (ops != null && !ops.isEmpty())
                    try {
                        // A failed batch is logged and ends the loop, since its rows would come
                        // back in the next query.
                        getContentResolver().applyBatch(uri.getAuthority(), ops);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        stuck = true;
                    }

                if (stuck || Thread.currentThread().isInterrupted())
                    break;
                // Reuses the same selection, so `now` stays fixed: rows that expire during the
                // sweep wait for the next scheduled run.
                cursor = getContentResolver().query(uri, projection, selection, null, sortOrder);
            }

            // Looks for the smallest expiration date at or after the current time, with the same
            // tag filter, by sorting on "expiration_date LIMIT 1".
            if (!Thread.currentThread().isInterrupted()) {
                final String anotherSelection = Strings.join(new Object[] { TempFileColumns.COLUMN_EXPIRATION_DATE,
                        ">=", System.currentTimeMillis() });
                final String finalSelection = TextUtils.isEmpty(tag) ? anotherSelection : Strings.join(new Object[] {
                        anotherSelection, "AND", TempFileColumns.COLUMN_TAG, '=',
                        DatabaseUtils.sqlEscapeString(tag.toString()) });
                Cursor c = getContentResolver().query(uri, new String[] { TempFileColumns.COLUMN_EXPIRATION_DATE },
                        finalSelection, null,
                        Strings.join(new Object[] { TempFileColumns.COLUMN_EXPIRATION_DATE, "LIMIT", 1 }));
                try {
                    if (c != null && c.moveToFirst()) {
                        final long scheduleFor = c.getLong(c.getColumnIndex(TempFileColumns.COLUMN_EXPIRATION_DATE));
                        // scheduleCleanUp sets the provider class but no tag, so the next run
                        // sweeps every tag.
                        scheduleCleanUp(getContext(), providerClass, scheduleFor);
                    }
                } finally {
                    if (c != null)
                        c.close();
                }
            }
        }

        /**
         * For each id, reads the row's path, deletes the file and queues deletion of that row; all
         * deletions go in one batch at the end.
         */
        private void cleanFilesById(final Collection<Long> ids) {
            final Uri uri = ProviderUris.getContentUri(getContext(),
                    providerClass, TempFileColumns.class);
            final String[] projection = { TempFileColumns.COLUMN_FILE_PATH };
            ArrayList<ContentProviderOperation> ops = null;
            for (final Long id : ids) {
                // Returning here skips the batch, so no row deletions are applied for this call.
                // Null ids are skipped.
                if (Thread.currentThread().isInterrupted())
                    return;
                else if (id == null)
                    continue;

                final Uri itemUri = ContentUris.withAppendedId(uri, id);
                final Cursor cursor = getContentResolver().query(itemUri, projection, null, null, null);
                try {
                    // A missing row is skipped; continue still runs finally and closes the cursor.
                    if (cursor == null || !cursor.moveToFirst())
                        continue;

                    final String path = cursor.getString(cursor.getColumnIndex(TempFileColumns.COLUMN_FILE_PATH));
                    if (!TextUtils.isEmpty(path)) {
                        final File file = new File(path);
                        // Same rule as the sweep: a file that exists but cannot be deleted keeps
                        // its row.
                        if (file.isFile() && !file.delete())
                            continue;
                    }

                    if (ops == null)
                        ops = ContentOperations.toList();

                    ops.add(ContentOperations.delete(itemUri).build());
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }

            if (ops != null && !ops.isEmpty())
                try {
                    // A failed batch is only logged; there is no retry.
                    getContentResolver().applyBatch(uri.getAuthority(), ops);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        }

        /**
         * Does not read the provider. Each non-empty path has its file deleted and its rows
         * removed by a path match such as "file_path = '/a/b'", quoted by sqlEscapeString.
         */
        private void cleanFilesByPath(final Collection<CharSequence> paths) {
            final Uri uri = ProviderUris.getContentUri(getContext(),
                    providerClass, TempFileColumns.class);
            final String[] projection = { TempFileColumns.COLUMN_FILE_PATH };
            ArrayList<ContentProviderOperation> ops = null;
            for (final CharSequence path : paths) {
                if (Thread.currentThread().isInterrupted())
                    return;
                else if (TextUtils.isEmpty(path))
                    continue;

                final File file = new File(path.toString());
                // A path that is not an existing regular file still gets its row deletion queued.
                if (file.isFile() && !file.delete())
                    continue;

                if (ops == null)
                    ops = ContentOperations.toList();
                ops.add(ContentOperations.deleteWhere(uri,
                        Strings.join(new Object[] { TempFileColumns.COLUMN_FILE_PATH, '=',
                                DatabaseUtils.sqlEscapeString(path.toString()) })).build());
            }

            if (ops != null && !ops.isEmpty())
                try {
                    // A failed batch is only logged; there is no retry.
                    getContentResolver().applyBatch(uri.getAuthority(), ops);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    protected boolean shouldUseWakeLock() {
        // Tells WakeLockService2 not to use a wake lock for this service.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as in a sticky restart, goes to the base class.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_CLEAN_UP_TEMP_FILES.equals(action)) {
            execute(new CleanUpTask(intent));
            // START_NOT_STICKY: the system does not recreate the service after killing it unless
            // start requests are still pending.
            return Service.START_NOT_STICKY;
        } else
            return super.onStartCommand(intent, flags, startId);
    }
}
