package app.services;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.applock.bloquearaplicaciones.R;

import app.providers.FailedLoginProvider.FailedLoginContract;
import app.providers.FailedLoginProvider;
import app.providers.LockedAppProvider;
import app.providers.LockedAppProvider.LockedAppContract;
import app.utils.AppSettings;
import app.utils.TempFileHelper;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.tfp.TempFileProvider;
import bratania.android.wls.IntentTask;
import bratania.android.wls.WakeLockService2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.CipherOutputStream;

/**
 * Records a failed unlocking of a locked app: it counts the failed attempts of the app and, once
 * they reach {@link AppSettings.FailedLoginsSetting#getFailedLoginsThreshold(Context)}, takes a
 * photo with the front camera, stores the photo and its thumbnail encrypted in temp files and
 * adds a record of them to {@link FailedLoginContract}. The lock screen starts it, through the
 * pending intent of {@link Builder}, when the user cancels or fails too many times.
 */
public class FailedLoginService extends WakeLockService2 {

    private static final String CLASS_NAME = FailedLoginService.class.getName();

    /**
     * Counts a failed unlocking of the component of {@link #EXTRA_COMPONENT}.
     */
    public static final String ACTION_RECORD_FAILED_LOGIN = CLASS_NAME + ".RECORD_FAILED_LOGIN";

    /**
     * {@link ComponentName}. The locked component that was not unlocked.
     */
    public static final String EXTRA_COMPONENT = CLASS_NAME + ".COMPONENT";

    /**
     * The time to wait for the camera's picture, in milliseconds.
     */
    private static final long PICTURE_TIMEOUT = 10000;

    /**
     * Builds intents for this service.
     */
    public static final class Builder extends WakeLockService2.ServicePendingIntent {

        private Builder(Context context, String action, Uri data) {
            super(context, FailedLoginService.class, action, data);
        }// Builder()

        /**
         * Creates a builder for {@link #ACTION_RECORD_FAILED_LOGIN}.
         *
         * @param context   the context.
         * @param component the locked component that was not unlocked.
         * @return the builder.
         */
        public static Builder create(Context context, ComponentName component) {
            final Builder result = new Builder(context, ACTION_RECORD_FAILED_LOGIN, null);
            result.getIntent().putExtra(EXTRA_COMPONENT, component);
            return result;
        }// create()

    }// Builder

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_RECORD_FAILED_LOGIN.equals(intent.getAction())) {
            execute(new FailedLoginTask(intent, flags, startId));
            // Not sticky: a failed login lost with the process is not recorded later.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    /**
     * Counts one failed unlocking and records it with a photo at the threshold.
     */
    private final class FailedLoginTask extends IntentTask {

        private final ComponentName component;

        public FailedLoginTask(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
            component = intent.getParcelableExtra(EXTRA_COMPONENT);
        }// FailedLoginTask()

        @Override
        public void run() {
            if (component == null)
                return;

            final Uri lockedAppsUri = ProviderUris.getContentUri(getContext(), LockedAppProvider.class,
                    LockedAppContract.class);
            final long id;
            final int failedAttempts;
            final String appName;
            final Cursor cursor = getContentResolver().query(lockedAppsUri,
                    new String[] { LockedAppContract._ID, LockedAppContract.COLUMN_FAILED_UNLOCKING_ATTEMPTS,
                            LockedAppContract.COLUMN_DISPLAY_NAME },
                    LockedAppContract.COLUMN_PACKAGE_NAME + "=? AND " + LockedAppContract.COLUMN_CLASS_NAME + "=?",
                    new String[] { component.getPackageName(), component.getClassName() }, null);
            if (cursor == null)
                return;
            try {
                if (!cursor.moveToFirst())
                    return;
                id = cursor.getLong(0);
                failedAttempts = cursor.getInt(1) + 1;
                appName = cursor.getString(2);
            } finally {
                cursor.close();
            }

            final ContentValues values = new ContentValues();
            values.put(LockedAppContract.COLUMN_FAILED_UNLOCKING_ATTEMPTS, failedAttempts);
            getContentResolver().update(ProviderUris.getContentUri(getContext(), LockedAppProvider.class,
                    LockedAppContract.class, id), values, null, null);

            if (failedAttempts < AppSettings.FailedLoginsSetting.getFailedLoginsThreshold(getContext())
                    || isCancelled())
                return;

            try {
                final byte[] photo = takePhoto();
                if (photo != null && !isCancelled())
                    recordFailedLogin(appName, photo);
            } catch (Throwable t) {
                Log.e("AB_AAE20A3D_9", t.getMessage(), t);
            }
        }// run()

        /**
         * Takes a photo with the front camera.
         *
         * @return the JPEG data, or {@code null} if there is no front camera or no picture came.
         * @throws Exception if the camera fails, or the thread is interrupted while waiting.
         */
        private byte[] takePhoto() throws Exception {
            int cameraId = -1;
            final Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    cameraId = i;
            }// for
            if (cameraId < 0) {
                Log.i("AB_AAE20A3D_9", CLASS_NAME + "#takePhoto() >> no front camera");
                return null;
            }

            final byte[][] result = new byte[1][];
            final CountDownLatch pictureTaken = new CountDownLatch(1);
            final Camera camera = Camera.open(cameraId);
            try {
                // The camera takes pictures only while it previews; a texture that nothing shows
                // lets it preview without a view.
                camera.setPreviewTexture(new SurfaceTexture(0));
                camera.startPreview();
                // This thread has no looper, so the camera calls back on the main thread.
                camera.takePicture(null, null, new Camera.PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        result[0] = data;
                        pictureTaken.countDown();
                    }// onPictureTaken()

                });
                pictureTaken.await(PICTURE_TIMEOUT, TimeUnit.MILLISECONDS);
            } finally {
                camera.release();
            }
            return result[0];
        }// takePhoto()

        /**
         * Stores the photo and its thumbnail encrypted in temp files, and inserts their record.
         *
         * @param appName the display name of the locked app.
         * @param photo   the JPEG data.
         * @throws IOException if a file cannot be written or the record cannot be inserted.
         */
        private void recordFailedLogin(String appName, byte[] photo) throws IOException {
            final File photoFile = writeEncryptedTempFile(photo);
            if (photoFile == null)
                return;

            // Data that does not decode as a picture is its own thumbnail.
            byte[] thumbnail = photo;
            final Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            if (bitmap != null) {
                final int size = getResources().getDimensionPixelSize(R.dimen.failed_login_service__thumbnail__size);
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                ThumbnailUtils.extractThumbnail(bitmap, size, size).compress(Bitmap.CompressFormat.JPEG, 80, out);
                thumbnail = out.toByteArray();
            }
            final File thumbnailFile = writeEncryptedTempFile(thumbnail);

            final ContentValues values = new ContentValues();
            values.put(FailedLoginContract.COLUMN_APP_NAME, appName);
            values.put(FailedLoginContract.COLUMN_PHOTO_URI, Uri.fromFile(photoFile).toString());
            values.put(FailedLoginContract.COLUMN_PHOTO_THUMBNAIL_URI,
                    thumbnailFile != null ? Uri.fromFile(thumbnailFile).toString() : null);
            if (getContentResolver().insert(ProviderUris.getContentUri(getContext(), FailedLoginProvider.class,
                    FailedLoginContract.class), values) == null)
                throw new IOException("Failed inserting new row into " + FailedLoginContract.class);
        }// recordFailedLogin()

        /**
         * Writes data encrypted into a new temp file, tagged {@link FailedLoginContract#UUID}.
         *
         * @param data the data.
         * @return the file, or {@code null} if none could be created.
         * @throws IOException if the file cannot be written; the file is deleted then.
         */
        private File writeEncryptedTempFile(byte[] data) throws IOException {
            final File file = TempFileHelper.newExternalTempFile(getContext(), "failed-logins", data.length,
                    Long.MAX_VALUE, FailedLoginContract.UUID);
            if (file == null)
                return null;

            try {
                final OutputStream out = new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(file)),
                        FailedLoginContract.getEncryptCipher(getContext()));
                try {
                    out.write(data);
                } finally {
                    // The cipher writes its last block on close.
                    out.close();
                }
            } catch (IOException e) {
                TempFileProvider.deleteTempFile(getContext(), file);
                throw e;
            }
            return file;
        }// writeEncryptedTempFile()

    }// FailedLoginTask

}// FailedLoginService
