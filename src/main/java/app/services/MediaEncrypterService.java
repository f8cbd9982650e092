/*
 * Encrypts a media file named by a content URI into a temporary file and records it as a row in
 * PrivateMediaProvider, and decrypts such a row back out to a caller-supplied output URI. Each
 * encrypt or decrypt command becomes a task whose start intent sits in the shared tasks list and
 * also serves as that task's live status record: ID, row, name, progress, thumbnail and cancel
 * flag. Writers and readers of these extras lock on the intent itself. ProgressInputStream writes
 * the percentage into the intent while bytes are copied, and notifyTasksChanged broadcasts a
 * snapshot built by getBundleOption. Cancel commands find a task by ID, flag it and drop it from
 * the list; the worker notices the flag in its copy loop.
 */
package app.services;

import static bratania.android.simpleprovider.util.ContentOperations.updateWhere;
import static bratania.android.simpleprovider.util.Strings.toStringOrNull;
import static bratania.android.simpleprovider.util.Strings.join;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import app.providers.PrivateMediaProvider;
import app.providers.PrivateMediaProvider.PrivateMediaContract;
import app.utils.AppSettings;
import app.utils.BitmapUtils;
import app.utils.FileUtils;
import app.utils.TempFileHelper;

import com.applock.bloquearaplicaciones.R;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.tfp.TempFileProvider;
import bratania.android.wls.IntentTask;
import bratania.android.wls.ToastsService;
import bratania.android.wls.WakeLockService2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Service to manage encrypting/decrypting media files. This is what you can do with this service: <br>
 * <br>
 * <ul style="list-style-type: square;">
 * <li>Start an encrypting task using start command {@link #ACTION_ENCRYPT};<br>
 * </li>
 *
 */
public final class MediaEncrypterService extends WakeLockService2 {

    /**
     * Prefix for every action, extra and request key in this class, which keeps the keys distinct
     * from keys defined elsewhere.
     */
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = MediaEncrypterService.class.getName();

    /**
     * Start an encrypting task. The intent's data is the URI of the media file to encrypt.
     */
    public static final String ACTION_ENCRYPT = CLASS_NAME + ".ENCRYPT";

    /**
     * Cancel an encrypting task.
     *
     * <br>
     * <a name="Required-extras"></a><h3>Required extras:</h3>
     * <ul>
     * <li>{@link #EXTRA_ID},</li>
     * </ul>
     */
    public static final String ACTION_CANCEL_ENCRYPTING = CLASS_NAME + ".CANCEL_ENCRYPTING_TASK";

    /**
     * Start a decrypting task. The intent's data is the URI of the private media on {@link PrivateMediaProvider};
     * the decrypted content is written to {@link #EXTRA_OUTPUT_URI}.
     *
     * <br>
     * <a name="Optional-extras"></a><h3>Optional extras:</h3>
     * <ul>
     * <li>{@link #EXTRA_MEDIA_TYPE}.</li>
     * </ul>
     */
    public static final String ACTION_DECRYPT = CLASS_NAME + ".DECRYPT";

    /**
     * Cancel a decrypting task.
     *
     * <br>
     * <a name="Required-extras"></a><h3>Required extras:</h3>
     * <ul>
     * <li>{@link #EXTRA_ID},</li>
     * </ul>
     */
    public static final String ACTION_CANCEL_DECRYPTING = CLASS_NAME + ".CANCEL_DECRYPTING_TASK";

    /**
     * Update visibility of private media: rows of running tasks are hidden, all others are made visible. <br>
     * Pending intents of the request are sent afterwards.
     */
    public static final String ACTION_UPDATE_PRIVATE_MEDIA_VISIBILITY = CLASS_NAME + ".UPDATE_PRIVATE_MEDIA_VISIBILITY";

    /**
     * Extra task ID. Values: a {@code long}.
     */
    public static final String EXTRA_ID = CLASS_NAME + ".ID";

    /**
     * Extra media type. Values: {@code 0} for images, {@code 1} for videos.
     */
    public static final String EXTRA_MEDIA_TYPE = CLASS_NAME + ".MEDIA_TYPE";

    /**
     * Extra output URI. Values: an instance of {@link Uri}.
     */
    public static final String EXTRA_OUTPUT_URI = CLASS_NAME + ".OUTPUT_URI";

    /**
     * Boolean extra that a cancel command puts on a running task's intent while holding the
     * intent's lock; BaseTask.isCancelled reads it under the same lock.
     */
    public static final String EXTRA_CANCELLED = CLASS_NAME + ".CANCELLED";

    /**
     * Request for the running tasks.
     */
    public static final String REQUEST_ENCRYPTING_FILES = CLASS_NAME + ".ENCRYPTING_FILES";

    /**
     * The resulted extra of encrypting files. <br>
     * <br>
     * See details in {@link #REQUEST_ENCRYPTING_FILES}.
     */
    public static final String EXTRA_ENCRYPTING_FILES = CLASS_NAME + ".ENCRYPTING_FILES";

    /** Extra task progress, in percent. Values: a {@code float}. */
    private static final String EXTRA_TASK_DONE = CLASS_NAME + ".TASK_DONE";

    /**
     * Extra task name. Values: a {@link String}.
     */
    private static final String EXTRA_TASK_NAME = CLASS_NAME + ".TASK_NAME";

    /**
     * Bitmap extra put on a task's intent once a thumbnail is known, and copied into
     * TaskInfo.thumbnail by snapshots.
     */
    private static final String EXTRA_THUMBNAIL = CLASS_NAME + ".THUMBNAIL";

    /**
     * Provider row ID of the private media being exported. Only DecryptTask sets it, so encrypt
     * tasks never carry it, and the visibility update skips them.
     */
    private static final String EXTRA_ROW_ID = CLASS_NAME + ".ROW_ID";

    /**
     * Factory methods fix the action and data URI for each command, and the setters add extras to
     * the wrapped intent and return the same starter so calls can be chained.
     */
    public static final class ServiceStarter extends ServicePendingIntent {

        private ServiceStarter(Context context, String action, Uri data) {
            super(context, MediaEncrypterService.class, action, data);
        }

        public static ServiceStarter forVisibilityUpdate(Context context) {
            return new ServiceStarter(context, ACTION_UPDATE_PRIVATE_MEDIA_VISIBILITY, null);
        }

        public static ServiceStarter forCancelEncrypt(Context context, long id) {
            return new ServiceStarter(context, ACTION_CANCEL_ENCRYPTING, null).setId(id);
        }

        public static ServiceStarter forEncrypt(Context context, Uri mediaUri) {
            return new ServiceStarter(context, ACTION_ENCRYPT, mediaUri);
        }

        public static ServiceStarter forDecrypt(Context context, Uri privateMediaUri, Uri outputUri) {
            return new ServiceStarter(context, ACTION_DECRYPT, privateMediaUri).setOutputUri(outputUri);
        }

        public static ServiceStarter forCancelDecrypt(Context context, long id) {
            return new ServiceStarter(context, ACTION_CANCEL_DECRYPTING, null).setId(id);
        }

        /**
         * Only the photo and video types are accepted; any other value, TYPE_UNKNOWN included,
         * throws before the extra is written. The return type is inferred from the caller's
         * target, through an unchecked cast.
         */
        public <T extends ServiceStarter> T setMediaType(int mediaType) {
            switch (mediaType) {
            case PrivateMediaContract.TYPE_PHOTO:
            case PrivateMediaContract.TYPE_VIDEO:
                getIntent().putExtra(EXTRA_MEDIA_TYPE, mediaType);
                return (T) this;
            default:
                throw new IllegalArgumentException("Unsupported media type: " + mediaType);
            }
        }

        public <T extends ServiceStarter> T setId(long id) {
            getIntent().putExtra(EXTRA_ID, id);
            return (T) this;
        }

        public <T extends ServiceStarter> T setOutputUri(Uri outputUri) {
            getIntent().putExtra(EXTRA_OUTPUT_URI, outputUri);
            return (T) this;
        }
    }// ServiceStarter

    /**
     * For REQUEST_ENCRYPTING_FILES, builds one TaskInfo per intent in tasks, in list order. With
     * no tasks the list is never created, so the bundle holds a null list rather than an empty
     * one, and readers must allow for that. Any other key goes to the superclass.
     */
    @Override
    protected Bundle getBundleOption(String key) {
        if (REQUEST_ENCRYPTING_FILES.equals(key)) {
            ArrayList<TaskInfo> result = null;
            // The CopyOnWriteArrayList iterator walks a snapshot, so tasks added or removed by
            // other threads during the loop cause no ConcurrentModificationException.
            for (Iterator<Intent> i = tasks.iterator(); i.hasNext();) {
                if (result == null)
                    result = new ArrayList<TaskInfo>();
                Intent intent = i.next();

                TaskInfo info = new TaskInfo();
                // These defaults mirror what the tasks set: Long.MIN_VALUE for no ID, -1 for no
                // row, and NaN for unknown progress.
                // The extras are read under the intent's lock, which every thread that changes them holds.
                synchronized (intent) {
                    info.id = intent.getLongExtra(EXTRA_ID, Long.MIN_VALUE);
                    info.rowId = intent.getLongExtra(EXTRA_ROW_ID, -1);
                    info.mediaType = intent.getIntExtra(EXTRA_MEDIA_TYPE, PrivateMediaContract.TYPE_UNKNOWN);
                    info.taskName = intent.getStringExtra(EXTRA_TASK_NAME);
                    info.progress = intent.getFloatExtra(EXTRA_TASK_DONE, Float.NaN);
                    info.thumbnail = intent.getParcelableExtra(EXTRA_THUMBNAIL);
                }
                result.add(info);
            }

            // Giving the bundle TaskInfo's class loader lets the receiving side find the TaskInfo
            // class when it unparcels the list.
            Bundle bundleResult = new Bundle(TaskInfo.class.getClassLoader());
            bundleResult.putParcelableArrayList(EXTRA_ENCRYPTING_FILES, result);
            return bundleResult;
        }

        return super.getBundleOption(key);
    }// getBundleOption()

    /**
     * Dispatches on the action. A null intent and any unknown action go to the superclass. Encrypt
     * and decrypt construct their task here, on the calling thread, before handing it to execute.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if (ACTION_ENCRYPT.equals(action)) {
            execute(new EncryptTask(intent, flags, startId));
        } else if (ACTION_CANCEL_ENCRYPTING.equals(action) || ACTION_CANCEL_DECRYPTING.equals(action)) {
            // Long.MIN_VALUE marks a missing ID. Task IDs come from negating a counter that starts
            // at zero, so they are 0, -1, -2 and so on, and never equal this sentinel.
            long id = intent.getLongExtra(EXTRA_ID, Long.MIN_VALUE);
            if (id == Long.MIN_VALUE)
                return START_NOT_STICKY;

            // Only the first task with a matching ID is affected. The flag is set under the
            // intent's lock so the worker's isCancelled sees it. The task is then removed and a
            // snapshot is sent at once, so clients stop showing it before the worker has actually
            // stopped. The worker's own later remove finds nothing and changes nothing.
            for (Intent task : tasks) {
                if (task.getLongExtra(EXTRA_ID, Long.MIN_VALUE) == id) {
                    synchronized (task) {
                        task.putExtra(EXTRA_CANCELLED, true);
                    }
                    tasks.remove(task);
                    notifyTasksChanged();
                    break;
                }
            }

            return START_NOT_STICKY;
        } else if (ACTION_DECRYPT.equals(action)) {
            execute(new DecryptTask(intent, flags, startId));
        } else if (ACTION_UPDATE_PRIVATE_MEDIA_VISIBILITY.equals(action)) {
            // Collects the row IDs of all tasks that have one, which are the exports in progress,
            // into two selections over the same IDs. For rows 4 and 9, one selection is a NOT IN
            // list holding 4,9 and the other an IN list holding 4,9.
            StringBuilder sbExclude = null, sbInclude = null;
            for (Intent t : tasks) {
                long rowId = t.getLongExtra(EXTRA_ROW_ID, -1);

                // -1 is the default for a missing EXTRA_ROW_ID, which is the case for every
                // encrypt task.
                if (rowId == -1)
                    continue;

                if (sbExclude == null) {
                    sbExclude = new StringBuilder(join(new Object[] { "_id", "NOT", "IN", '(' }));
                } else {
                    sbExclude.append(',');
                }
                sbExclude.append(Long.toString(rowId));

                if (sbInclude == null) {
                    sbInclude = new StringBuilder(join(new Object[] { "_id", "IN", '(' }));
                } else {
                    sbInclude.append(',');
                }
                sbInclude.append(Long.toString(rowId));
            }

            // A closing parenthesis is added only to a clause that was started; when no task has a
            // row, both builders stay null.
            if (sbExclude != null)
                sbExclude.append(')');
            if (sbInclude != null)
                sbInclude.append(')');

            Uri uri = ProviderUris.getContentUri(this, PrivateMediaProvider.class, PrivateMediaContract.class);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // Both updates run in a single batch. The first shows every row outside the list and
            // is added even when no task has a row, with its selection built from the null
            // builder. The second hides the listed rows and is added only when there is a list.
            operations.add(updateWhere(uri, toStringOrNull(sbExclude)).withValue("visible", 1).build());
            if (sbInclude != null)
                operations.add(updateWhere(uri, toStringOrNull(sbInclude)).withValue("visible", 0).build());

            try {
                // The batch targets the provider's authority. The request's pending intents are
                // sent only after the batch succeeds; any failure is logged, and none of them are
                // sent.
                getContentResolver().applyBatch(uri.getAuthority(), operations);
                ServiceStarter.sendPendingIntentsIgnoringErrors(intent);
            } catch (Throwable error) {
                Log.e("AB_AAE20A3D_9", error.getMessage(), error);
            }
        } else
            return super.onStartCommand(intent, flags, startId);

        return START_NOT_STICKY;
    }// onStartCommand()

    /**
     * Broadcasts a fresh task snapshot in a message with what 0. It is called from the service
     * thread and from worker threads, the latter through ProgressInputStream and the tasks' run
     * methods.
     */
    private void notifyTasksChanged() {
        Message message = Message.obtain(null, 0);
        message.setData(getBundleOption(REQUEST_ENCRYPTING_FILES));
        broadcastMessage(message);
    }// notifyTasksChanged()

    /**
     * Encrypts a single source URI into a new provider row. The constructor registers the task as
     * pending with unknown progress before it is executed, so clients can see queued work.
     */
    private class EncryptTask extends BaseTask {

        public EncryptTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);

            // The counter is shared with DecryptTask, so IDs are unique across both kinds of task.
            // These extras are written before the intent is added to tasks, so no other thread can
            // see them yet and no lock is needed.
            intent.putExtra(EXTRA_ID, -TaskInfo.nextId.getAndIncrement());
            intent.putExtra(EXTRA_TASK_NAME, getString(R.string.pending));
            intent.putExtra(EXTRA_TASK_DONE, Float.NaN);
            tasks.add(intent);
            notifyTasksChanged();
        }

        /**
         * @return {@code true} if encrypting is successful, {@code false} otherwise.
         * @throws IOException
         */
        private boolean encrypt() throws IOException {
            // Always post all progresses from the started extra.
            //
            synchronized (getIntent()) {
                // Switches the status from pending to encrypting. Progress stays NaN until
                // ProgressInputStream starts reporting.
                getIntent().putExtra(EXTRA_TASK_NAME, getString(R.string.text__encrypting));
                getIntent().putExtra(EXTRA_TASK_DONE, Float.NaN);
            }
            notifyTasksChanged();

            String mime = getContentResolver().getType(getIntent().getData());
            if (TextUtils.isEmpty(mime)) {
                ToastsService.showToastResource(getContext(), R.string.text__unsupported_file_type);
                return false;
            }

            int mediaType;
            if (mime.startsWith("image/"))
                mediaType = PrivateMediaContract.TYPE_PHOTO;
            else if (mime.startsWith("video/"))
                mediaType = PrivateMediaContract.TYPE_VIDEO;
            else {
                ToastsService.showToastResource(getContext(), R.string.text__unsupported_file_type);
                return false;
            }

            // The source size becomes the progress total for ProgressInputStream and is also
            // passed to TempFileHelper. A null temp file ends the task with an I/O error toast.
            long fileSize = FileUtils.getSize(getContext(), getIntent().getData());
            File encryptedFile = TempFileHelper.newExternalTempFile(getContext(),
                    "encrypted-media", fileSize, Long.MAX_VALUE,
                    PrivateMediaContract.UUID);

            if (encryptedFile == null) {
                ToastsService.showToastResource(getContext(), R.string.text__io_error);
                return false;
            }

            Bitmap thumbnail = null;

            // A thumbnail is requested only for document URIs, at the size given by the dimension
            // resources. It may still be null, in which case no thumbnail extra is set and no
            // thumbnail file is written.
            if (DocumentsContract.isDocumentUri(getContext(), getIntent().getData())) {
                thumbnail = DocumentsContract.getDocumentThumbnail(getContentResolver(), getIntent().getData(),
                        new Point(getResources().getDimensionPixelSize(R.dimen.private_media__thumbnail__width),
                                getResources()
                                        .getDimensionPixelSize(R.dimen.private_media__thumbnail__height)), null);
            }
            if (thumbnail != null) {
                synchronized (getIntent()) {
                    getIntent().putExtra(EXTRA_THUMBNAIL, thumbnail);
                }
                notifyTasksChanged();
            }

            // The same cipher instance is used for both the media file and the thumbnail. Closing
            // the first CipherOutputStream calls doFinal on it, which returns it to its
            // initialized state for the second stream.
            Cipher cipher = PrivateMediaContract.getEncryptCipher(getContext());

            // The source is wrapped in a ProgressInputStream tied to this task's intent. Because
            // fileSize is boxed into a non-null Long, the available() fallback is never used here.
            InputStream in = new ProgressInputStream(getContentResolver().openInputStream(getIntent().getData()),
                    getIntent(), fileSize);
            try {
                OutputStream out = new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(encryptedFile)),
                        cipher);
                try {
                    // The loop copies in 32 KiB chunks and checks for interrupt or cancel after
                    // each read, before the write. On cancel it breaks, and the finally block
                    // still closes the output, leaving partial ciphertext on disk.
                    byte[] buffer = new byte[32 * 1024];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) >= 0) {
                        if (isThreadInterrupted() || isCancelled())
                            break;

                        out.write(buffer, 0, bytesRead);
                    }
                } finally {
                    out.close();
                }

                // Checked again after the output is closed, so a cancelled run deletes the partial
                // file and returns before any row is inserted.
                if (isThreadInterrupted() || isCancelled()) {
                    TempFileProvider.deleteTempFile(getContext(), encryptedFile);
                    return false;
                }
            } finally {
                in.close();
            }

            // A thumbnail failure is only logged and its temp file deleted; the media itself still
            // counts as encrypted.
            File encryptedThumbnail = null;
            if (thumbnail != null) {
                encryptedThumbnail = TempFileHelper
                        .newExternalTempFile(getContext(), "encrypted-media",
                                BitmapUtils.getByteCount(thumbnail), Long.MAX_VALUE,
                                PrivateMediaContract.UUID);
                if (encryptedThumbnail != null) {
                    try {
                        OutputStream out = new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(
                                encryptedThumbnail)), cipher);
                        try {
                            // The thumbnail is stored as JPEG at quality 80, encrypted on the fly
                            // by the cipher stream.
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        } finally {
                            out.close();
                        }
                    } catch (Throwable error) {
                        Log.e("AB_AAE20A3D_9", error.getMessage(), error);
                        TempFileProvider.deleteTempFile(getContext(), encryptedThumbnail);
                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put("uri", Uri.fromFile(encryptedFile).toString());
            values.put("mime", mime);
            // The isFile check stores a thumbnail URI only when that file exists as a regular
            // file, so a thumbnail whose write failed is left out.
            values.put("thumbnail_uri", encryptedThumbnail != null
                    && encryptedThumbnail.isFile() ? Uri.fromFile(encryptedThumbnail).toString() : null);
            values.put("original_uri", getIntent().getDataString());
            values.put("original_name",
                    FileUtils.getDisplayName(getContext(), getIntent().getData()));
            values.put("type", mediaType);

            // A null insert result becomes an IOException, which run logs; the intent is then not
            // completed.
            if (getContentResolver().insert(
                    ProviderUris.getContentUri(getContext(), PrivateMediaProvider.class, PrivateMediaContract.class), values) == null)
                throw new IOException("Failed inserting new row into " + PrivateMediaContract.class);

            // The source is deleted only after the row has been inserted, so a failed insert never
            // loses the original.
            if (AppSettings.MediaSetting.isDeleteOriginalMediaAfterEncrypting(getContext())) {
                FileUtils.deleteFile(getContext(), getIntent().getData());
            }

            return true;
        }// encrypt()

        /**
         * Skips the work if the task was cancelled before it started. Any throwable is logged and
         * returns early without completing the intent. The finally block removes the task and
         * sends a snapshot on every path, errors included. completeIntent is called only after a
         * successful encrypt with no interrupt or cancel.
         */
        @Override
        public void run() {
            boolean finished = false;
            try {
                if (!isCancelled())
                    finished = encrypt();
            } catch (Throwable error) {
                Log.e("AB_AAE20A3D_9", error.getMessage(), error);
                return;
            } finally {
                tasks.remove(getIntent());
                notifyTasksChanged();
            }

            if (finished && !isThreadInterrupted() && !isCancelled())
                completeIntent();
        }// run()

    }// EncryptTask

    /**
     * Exports a single provider row to outputUri. The constructor hides the row right away, and
     * run restores its visibility, so the row stays hidden for as long as the export is
     * registered. ContentUris.parseId throws inside onStartCommand if the data URI does not end in
     * a numeric ID.
     */
    private class DecryptTask extends BaseTask {

        private final Uri outputUri;

        public DecryptTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
            long rowId = ContentUris.parseId(intent.getData());
            PrivateMediaContract.setVisible(getContext(), rowId, false);

            intent.putExtra(EXTRA_ID, -TaskInfo.nextId.getAndIncrement());
            intent.putExtra(EXTRA_ROW_ID, rowId);
            intent.putExtra(EXTRA_TASK_NAME, getString(R.string.pending));
            intent.putExtra(EXTRA_TASK_DONE, Float.NaN);
            // The extra is written back with TYPE_UNKNOWN as the default, so every decrypt task
            // carries a media type even when the starter left setMediaType out.
            intent.putExtra(EXTRA_MEDIA_TYPE, intent.getIntExtra(EXTRA_MEDIA_TYPE, PrivateMediaContract.TYPE_UNKNOWN));
            tasks.add(intent);
            notifyTasksChanged();

            // Read once here; it is null if the starter gave no output URI.
            outputUri = intent.getParcelableExtra(EXTRA_OUTPUT_URI);
        }

        /**
         * Changes the status to exporting, reads the row's encrypted file URI and optional
         * thumbnail URI, shows the decrypted thumbnail, then streams the plaintext into outputUri.
         * It returns false if the row cannot be read or the task is cancelled; run then deletes
         * the output.
         */
        private boolean decrypt() throws IOException {
            // Always post all progresses from the started extra.
            //
            synchronized (getIntent()) {
                getIntent().putExtra(EXTRA_TASK_NAME, getString(R.string.text__exporting));
                getIntent().putExtra(EXTRA_TASK_DONE, Float.NaN);
            }
            notifyTasksChanged();

            Uri uri;
            Uri thumbnailUri = null;
            {
                Cursor data = getContentResolver().query(getIntent().getData(),
                        new String[] { "uri", "thumbnail_uri" },
                        null, null, null);
                // A null cursor or an empty result means there is nothing to export, so the method
                // returns false.
                if (data == null)
                    return false;

                try {
                    if (!data.moveToFirst())
                        return false;

                    uri = Uri.parse(data.getString(data.getColumnIndex("uri")));
                    String thumbnailString = data.getString(data.getColumnIndex("thumbnail_uri"));
                    if (!TextUtils.isEmpty(thumbnailString))
                        thumbnailUri = Uri.parse(thumbnailString);
                } finally {
                    data.close();
                }
            }// end

            Bitmap thumbnail = null;
            // The thumbnail is decrypted only for display in the task snapshot; any failure is
            // logged and the export goes on without it.
            if (thumbnailUri != null) {
                try {
                    CipherInputStream in = new CipherInputStream(getContentResolver().openInputStream(thumbnailUri),
                            PrivateMediaContract.getDecryptCipher(getContext()));
                    try {
                        thumbnail = BitmapFactory.decodeStream(in);
                        synchronized (getIntent()) {
                            getIntent().putExtra(EXTRA_THUMBNAIL, thumbnail);
                        }
                        notifyTasksChanged();
                    } finally {
                        in.close();
                    }
                } catch (Throwable error) {
                    Log.e("AB_AAE20A3D_9", error.getMessage(), error);
                }
            }

            // The progress total is the size of the encrypted file. ProgressInputStream sits
            // inside CipherInputStream, so it counts ciphertext bytes as they are read, not
            // plaintext bytes written.
            long fileSize = FileUtils.getSize(MediaEncrypterService.this.getContext(), uri);
            CipherInputStream in = new CipherInputStream(new ProgressInputStream(getContentResolver().openInputStream(
                    uri), getIntent(), fileSize), PrivateMediaContract.getDecryptCipher(getContext()));
            try {
                OutputStream out = new BufferedOutputStream(getContentResolver().openOutputStream(outputUri));
                try {
                    byte[] buffer = new byte[32 * 1024];
                    int bytesRead;
                    // Unlike the encrypt loop, each chunk is written before the cancel check. A
                    // cancel returns false, both streams are still closed by the finally blocks,
                    // and run deletes the partial output.
                    while ((bytesRead = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, bytesRead);

                        if (isThreadInterrupted() || isCancelled())
                            return false;
                    }
                } finally {
                    out.close();
                }

            } finally {
                in.close();
            }

            return true;
        }// decrypt()

        /**
         * Any false result, whether from a cancel before start, a missing row or a cancel during
         * the copy, deletes the output. A thrown error shows a toast and deletes the output inside
         * its own try, so a failing delete is only logged. The finally block always removes the
         * task, sends a snapshot, restores the row's visibility and completes the intent only on
         * success.
         */
        @Override
        public void run() {
            boolean finished = false;
            try {
                if (!isCancelled())
                    finished = decrypt();
                if (!finished)
                    FileUtils.deleteFile(getContext(), outputUri);
            } catch (Throwable error) {
                Log.e("AB_AAE20A3D_9", error.getMessage(), error);
                ToastsService.showToastResource(getContext(), R.string.text__io_error);
                // An error partway through the export deletes the output as well.
                try {
                    FileUtils.deleteFile(getContext(), outputUri);
                } catch (Throwable e) {
                    Log.e("AB_AAE20A3D_9", e.getMessage(), e);
                }
            } finally {
                tasks.remove(getIntent());
                notifyTasksChanged();
                PrivateMediaContract.setVisible(getContext(), ContentUris.parseId(getIntent().getData()), true);
                if (finished && !isThreadInterrupted() && !isCancelled())
                    completeIntent();
            }
        }// run()
    }// DecryptTask

    /**
     * Adds the shared cancellation check used by both task kinds.
     */
    private abstract class BaseTask extends IntentTask {

        protected final String className = getClass().getName();

        /**
         * Construction method.
         */
        public BaseTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public boolean isCancelled() {
            // Combines IntentTask's own cancel state with the EXTRA_CANCELLED flag, read under the
            // intent's lock that the cancel command also holds when writing it.
            synchronized (getIntent()) {
                return super.isCancelled() || getIntent().getBooleanExtra(EXTRA_CANCELLED, false);
            }
        }

    }// BaseTask

    /**
     * Parcelable snapshot of one task as sent to clients. The static nextId counter supplies the
     * IDs of both task kinds.
     */
    public static final class TaskInfo implements Parcelable {

        private static final AtomicLong nextId = new AtomicLong();

        /**
         * The initializer applies only to rowId, so id starts at 0; getBundleOption overwrites
         * both anyway.
         */
        public long id, rowId = Long.MIN_VALUE;
        public int mediaType;
        public String taskName;
        public float progress;
        public Bitmap thumbnail;

        private TaskInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(rowId);
            dest.writeInt(mediaType);
            dest.writeString(taskName);
            dest.writeFloat(progress);
            // A null thumbnail is written as a null marker, and readParcelable returns null for
            // it.
            dest.writeParcelable(thumbnail, 0);
        }

        public static final Parcelable.Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {

            @Override
            public TaskInfo createFromParcel(Parcel source) {
                TaskInfo result = new TaskInfo();

                result.id = source.readLong();
                result.rowId = source.readLong();
                result.mediaType = source.readInt();
                result.taskName = source.readString();
                result.progress = source.readFloat();
                // The class loader lets readParcelable resolve the Bitmap class.
                result.thumbnail = source.readParcelable(TaskInfo.class.getClassLoader());

                return result;
            }

            @Override
            public TaskInfo[] newArray(int size) {
                return new TaskInfo[size];
            }
        };

    }// TaskInfo

    /**
     * Live start intents of registered tasks, which double as their status records. The service
     * thread adds to and removes from it, workers remove from it, and snapshots iterate it, so a
     * copy-on-write list is used.
     */
    private final List<Intent> tasks = new CopyOnWriteArrayList<Intent>();

    /**
     * Counts bytes passing through read(byte[], int, int). FilterInputStream.read(byte[]) forwards
     * to that method, so the tasks' copy loops are counted; single-byte read() calls are not.
     */
    private class ProgressInputStream extends BufferedInputStream {

        private final String className = ProgressInputStream.class.getName();

        private final Intent intent;
        private long totalBytes;
        private long bytesRead;

        /**
         * Construction method.
         *
         *
         * @param in
         * @param intent
         * @param available
         *            indicates available bytes if you know. If this value is {@code null},
         *            {@link InputStream#available()} of {@code in} is used.
         */
        public ProgressInputStream(InputStream in, Intent intent, Long available) {
            super(in);
            this.intent = intent;

            // If available() fails, totalBytes stays 0, and every report then carries NaN
            // progress.
            if (available != null) {
                totalBytes = available;
            } else {
                try {
                    totalBytes = in.available();
                } catch (IOException error) {
                    Log.e("AB_AAE20A3D_9", error.getMessage(), error);
                }
            }// if..else
        }// ProgressInputStream()

        /**
         * Report current progress via the started intent, at most once per second.
         */
        private void reportProgress() {
            // Throttled by a single timestamp shared across the whole service, so reports from one
            // task can hold back another task's for up to a second. Reaching the total bypasses
            // the throttle; for example, 250,000 of 1,000,000 bytes gives 25.0, and 1,000,000 of
            // 1,000,000 gives 100.0, which is reported at once.
            if (System.currentTimeMillis() - lastNotifiedTime.get() >= 1000
                    || totalBytes > 0 && bytesRead >= totalBytes) {
                synchronized (intent) {
                    intent.putExtra(EXTRA_TASK_DONE, totalBytes > 0 ? bytesRead * 100.0F / totalBytes : Float.NaN);
                }
                notifyTasksChanged();
                lastNotifiedTime.set(System.currentTimeMillis());
            }
            // If totalBytes == bytesRead, report progress too
            // even this is the running time.
        }// reportProgress()

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // The -1 returned at end of stream and zero-length reads are not added, but progress
            // is still reported on every call.
            int byteRead = super.read(buffer, byteOffset, byteCount);
            if (byteRead > 0)
                bytesRead += byteRead;
            reportProgress();
            return byteRead;
        }

    }// ProgressInputStream

    /**
     * One timestamp for the whole service, atomic because worker threads read and set it. It
     * starts at 0, so the first report always goes out.
     */
    private final AtomicLong lastNotifiedTime = new AtomicLong();

}
