/*
 * Runs AppLockService against the app's providers and settings. setUp stores a pattern of cells 0,
 * 1, 2 and 5 and two apps, one of them locked, then creates the service. open() sends it a window
 * change from the home screen to an app. It then runs each service this starts until that service
 * reports done, and returns the lock screen intent if one was started. The tests use that lock
 * screen to draw the pattern or press cancel. They then check what the started services store: the
 * unlock time and failure count in the locked-apps row and, at the threshold, an encrypted photo
 * row with its temp files.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;

import com.applock.bloquearaplicaciones.R;

import app.activities.BaseActivity;
import app.providers.FailedLoginProvider;
import app.providers.FailedLoginProvider.FailedLoginContract;
import app.providers.LockedAppProvider;
import app.providers.LockedAppProvider.LockedAppContract;
import app.utils.AppSettings;
import app.utils.LpEncrypter;
import bratania.android.lockpattern.LpSettings;
import bratania.android.lockpattern.Lpa;
import bratania.android.lockpattern.widget.LockPatternView;
import bratania.android.lockpattern.widget.LockPatternViewTest;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.tfp.TempFileProvider;
import bratania.android.wls.WakeLockService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.CipherInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * A window change of a locked app asks for the pattern; the right one starts the app,
 * a cancelled one goes home and is counted, with a photo at the threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {

    /**
     * Package of the only app that setUp marks as locked.
     */
    private static final String LOCKED = "com.example.locked";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Created by setUp, so each test calls setUp before any window change.
     */
    private AppLockService lockService;

    /**
     * Runs the next service that the app started, as Android would (the manifest resolves it),
     * and waits until the service reports that its tasks are done.
     */
    public static void runNextStartedService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // Resolves the service class from the intent through the package manager, so this works
        // for any service the app started.
        final Class<? extends Service> cls = Class.forName(app.getPackageManager().resolveService(intent, 0)
                .serviceInfo.name).asSubclass(Service.class);
        final ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create()
                .startCommand(0, 1);
        // The service's binder is read as a WakeLockService stub; its status is polled to tell
        // when the started tasks have finished.
        final WakeLockService status = WakeLockService.WakeLockServiceStub.asInterface(service.get().onBind(intent));
        // Three readings of -1 in a row are required, so a task queued while the looper idles
        // resets the count; i caps the wait at 1000 rounds of about 10 ms each.
        for (int idle = 0, i = 0; idle < 3; i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            idle = status.getStatus() == -1 ? idle + 1 : 0;
        }
        // Destroys the service, so the next call starts a fresh one.
        service.destroy();
    }

    /**
     * failedAttempts and lastTimeUnlocked go into both app rows; a null lastTimeUnlocked is put as
     * null.
     */
    private void setUp(int failedAttempts, Long lastTimeUnlocked) {
        final List<LockPatternView.Cell> pattern = new ArrayList<>();
        for (int id : new int[]{0, 1, 2, 5})
            pattern.add(LockPatternView.Cell.of(id));
        LpSettings.Security.setPattern(app, new LpEncrypter().encrypt(app, pattern));
        for (String pkg : new String[]{LOCKED, "com.example.free"}) {
            final ContentValues values = new ContentValues();
            values.put("package_name", pkg);
            values.put("class_name", pkg + ".Main");
            values.put("display_name", "App " + pkg);
            // Only the LOCKED package gets locked = 1.
            values.put("locked", LOCKED.equals(pkg) ? 1 : 0);
            values.put("failed_unlocking_attempts", failedAttempts);
            values.put("last_time_unlocked", lastTimeUnlocked);
            app.getContentResolver().insert(uri(LockedAppProvider.class, LockedAppContract.class), values);
        }
        // Built after the pattern and rows are stored, so the service starts with them in place.
        lockService = Robolectric.buildService(AppLockService.class).create().get();
    }

    private Uri uri(Class provider, Class contract) {
        return ProviderUris.getContentUri(app, provider, contract);
    }

    /**
     * Uses the same class name that setUp stored, so the event matches the app's row.
     */
    private void windowChange(String pkg) {
        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        lockService.onAccessibilityEvent(event);
    }

    /**
     * Opens the home screen, then the app, and runs the checks that this starts.
     *
     * @return the lock screen's intent, or {@code null} when the app was let through.
     */
    private Intent open(String pkg) throws Exception {
        // Each call passes through the home screen first, so the app's window change always
        // follows a change to another package.
        windowChange("com.example.home");
        windowChange(pkg);
        // Started services may start further ones, so the loop runs until none is queued.
        while (shadowApp.peekNextStartedService() != null)
            runNextStartedService();
        final Intent lockScreen = shadowApp.getNextStartedActivity();
        // At most one activity may be started per opening.
        assertNull(shadowApp.getNextStartedActivity());
        if (lockScreen != null) {
            assertEquals(Lpa.class.getName(), lockScreen.getComponent().getClassName());
            assertEquals(Lpa.ACTION_COMPARE_PATTERN, lockScreen.getAction());
        }
        return lockScreen;
    }

    /**
     * Reads the failure count and the last unlock time of the LOCKED row, in that order.
     */
    private long[] lockedRow() {
        try (Cursor c = app.getContentResolver().query(uri(LockedAppProvider.class, LockedAppContract.class),
                new String[]{"failed_unlocking_attempts", "last_time_unlocked"}, "package_name=?", new String[]{LOCKED}, null)) {
            c.moveToFirst();
            return new long[]{c.getLong(0), c.getLong(1)};
        }
    }

    @Test
    public void theRightPatternStartsTheLockedAppAndStoresTheUnlock() throws Exception {
        // Starts from two failed attempts, so the check below shows that the right pattern resets
        // the count to 0.
        setUp(2, null);
        // The app that is not locked must be let through with no lock screen.
        assertNull(open("com.example.free"));
        final Lpa lpa = Robolectric.buildActivity(Lpa.class, open(LOCKED)).setup().get();
        // Draws cells 0, 1, 2 and 5, the pattern stored in setUp.
        LockPatternViewTest.draw(lpa.findViewById(R.id.lockpattern__view_lock_pattern), 0, 1, 2, 5);
        ShadowLooper.idleMainLooper();

        // The first service started after the pattern launches the locked app's main activity; the
        // second stores the unlock.
        runNextStartedService();
        assertEquals(new ComponentName(LOCKED, LOCKED + ".Main"), shadowApp.getNextStartedActivity().getComponent());
        runNextStartedService();
        final long[] row = lockedRow();
        assertEquals(0, row[0]);
        assertTrue(row[1] > 0);

        // Leaving this app for another tells the app's screens to close.
        windowChange(app.getPackageName());
        windowChange(LOCKED);
        assertEquals(BaseActivity.ACTION_USER_LEFT_APP,
                shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void theBlockOptionsLetARecentUnlockThrough() throws Exception {
        setUp(0, System.currentTimeMillis());
        // Block option 2 with a one-hour delay lets through an unlock made just before.
        AppSettings.AppBlockerSetting.setBlockOption(app, 2);
        AppSettings.AppBlockerSetting.setDelayBlocking(app, 3600000);
        assertNull(open(LOCKED));
        // With the delay at one second and 1.1 seconds slept, the unlock from setUp is too old and
        // the lock screen comes back.
        AppSettings.AppBlockerSetting.setDelayBlocking(app, 1000);
        Thread.sleep(1100);
        assertNotNull(open(LOCKED));

        AppSettings.AppBlockerSetting.setBlockOption(app, 1);
        // Block option 1 with a last screen-on time of 0 lets the app through.
        AppSettings.ScreenSetting.setScreenLastOn(app, 0);
        assertNull(open(LOCKED));
        // After a screen-off broadcast, the same option asks for the pattern again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNotNull(open(LOCKED));
    }

    @Test
    public void cancellingAtTheThresholdRecordsAnEncryptedPhotoOfTheFrontCamera() throws Exception {
        setUp(0, null);
        // With a threshold of 2, the first cancel records no photo and the second records one.
        AppSettings.FailedLoginsSetting.setFailedLoginsThreshold(app, 2);
        final Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers one front-facing camera, with id 0, for the photo.
        ShadowCamera.addCameraInfo(0, front);

        // The same lock screen intent serves both attempts, each in a new activity.
        final Intent lockScreen = open(LOCKED);
        for (int attempt = 1; attempt <= 2; attempt++) {
            Robolectric.buildActivity(Lpa.class, lockScreen).setup().get()
                    .findViewById(R.id.lockpattern__button_cancel).performClick();
            runNextStartedService();
            // Cancelling starts the home screen.
            assertTrue(shadowApp.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            runNextStartedService();
            assertEquals(attempt, lockedRow()[0]);
            try (Cursor c = app.getContentResolver().query(uri(FailedLoginProvider.class, FailedLoginContract.class), null, null, null, null)) {
                // The failed-logins rows trail the attempts by one: 0 after the first cancel, 1
                // after the second.
                assertEquals(attempt - 1, c.getCount());
                if (attempt == 1)
                    continue;
                c.moveToFirst();
                assertEquals("App " + LOCKED, c.getString(c.getColumnIndex("app_name")));
                // Robolectric's camera hands over an empty picture, which the photo file holds; the
                // thumbnail is a JPEG. Both are encrypted.
                for (String column : new String[]{"photo_uri", "photo_thumbnail_uri"}) {
                    // Each URI column holds a file URI whose path is opened directly.
                    final String path = Uri.parse(c.getString(c.getColumnIndex(column))).getPath();
                    final byte[] data;
                    try (InputStream in = new CipherInputStream(new FileInputStream(path),
                            FailedLoginContract.getDecryptCipher(app))) {
                        data = in.readAllBytes();
                    }
                    if (column.equals("photo_uri")) {
                        assertEquals(0, data.length);
                    } else {
                        // A decrypted thumbnail starts with 0xFF 0xD8, the JPEG start-of-image
                        // marker.
                        assertEquals((byte) 0xFF, data[0]);
                        assertEquals((byte) 0xD8, data[1]);
                        // The raw file bytes differ from the decrypted ones, so the thumbnail is
                        // not stored in clear.
                        assertFalse(Arrays.equals(data, Files.readAllBytes(Paths.get(path))));
                    }
                    // A temp file of the failed logins, which the clean-up finds by its tag.
                    try (Cursor t = app.getContentResolver().query(uri(TempFileProvider.class, TempFileProvider.TempFileColumns.class),
                            null, "file_path=? AND tag=?", new String[]{path, FailedLoginContract.UUID}, null)) {
                        // Exactly one temp-file row has this path and the failed-logins tag.
                        assertEquals(1, t.getCount());
                    }
                }
            }
        }
    }
}
