/*
 * Drives CommonReceiver with the two broadcasts it handles and checks their effects. Boot must
 * schedule the temp-file clean-up alarm. Firing that alarm and running the cleaner service deletes
 * the expired file, keeps the other and schedules the next alarm at the kept file's expiry.
 * Package removal is delivered straight to the manifest's receiver. It must delete the locked-app
 * rows of the removed package, but not on a replacing update and not for the app's own package.
 */
package app.receivers;

import static bratania.android.tfp.TempFileTesting.commandAlarm;
import static bratania.android.tfp.TempFileTesting.newTempFile;
import static bratania.android.tfp.TempFileTesting.rowPaths;
import static bratania.android.tfp.TempFileTesting.startCleaner;
import static bratania.android.tfp.TempFileTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;

import app.providers.LockedAppProvider;
import app.providers.LockedAppProvider.LockedAppContract;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.tfp.TempFileCleanerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Boot and package removal, as Android broadcasts them to {@link CommonReceiver}.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootSchedulesTheCleanUpWhichDeletesExpiredFilesAndSchedulesTheNextExpiry() throws Exception {
        final long start = System.currentTimeMillis();
        // Dated one second before the test starts, so this file has already expired when the
        // clean-up runs.
        final File expired = newTempFile(app, start - 1000);
        final long later = start + DateUtils.HOUR_IN_MILLIS;
        // Expires an hour from now, which makes its time the next alarm the clean-up should set.
        final File kept = newTempFile(app, later);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        final ScheduledAlarm alarm = commandAlarm(app);
        // The alarm is due about a minute after boot: not before start plus a minute, and not
        // after the current time plus a minute.
        assertTrue(alarm.getTriggerAtMs() >= start + DateUtils.MINUTE_IN_MILLIS
                && alarm.getTriggerAtMs() <= System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS);

        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // Idling delivers the alarm's intent before the cleaner service is started.
        shadowOf(Looper.getMainLooper()).idle();
        final ServiceController<TempFileCleanerService> cleaner = startCleaner(app);
        try {
            // Rescheduling for the next expiry is the clean-up's last step.
            waitUntil(() -> commandAlarm(app) != null && commandAlarm(app).getTriggerAtMs() == later);
            assertFalse(expired.exists());
            assertTrue(kept.exists());
            assertEquals(Collections.singletonList(kept.getAbsolutePath()), rowPaths(app));
        } finally {
            // Destroyed in finally, so the service does not outlive a failed assertion.
            cleaner.destroy();
        }
    }

    @Test
    public void packageRemovedDeletesItsLockedAppsButNotOnUpdateNorForThisApp() throws Exception {
        final Uri uri = ProviderUris.getContentUri(app, LockedAppProvider.class, LockedAppContract.class);
        for (String[] row : new String[][] { { "com.gone", "A" }, { "com.gone", "B" }, { "com.updated", "C" },
                { "com.applock.bloquearaplicaciones", "app.activities.MainActivity" } }) {
            final ContentValues values = new ContentValues();
            values.put(LockedAppContract.COLUMN_PACKAGE_NAME, row[0]);
            values.put(LockedAppContract.COLUMN_CLASS_NAME, row[1]);
            values.put(LockedAppContract.COLUMN_FAILED_UNLOCKING_ATTEMPTS, 0);
            app.getContentResolver().insert(uri, values);
        }

        removed(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.updated"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        removed(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.applock.bloquearaplicaciones")));
        // Rows come back in insertion order, since packages() sorts by id.
        assertEquals(Arrays.asList("com.gone", "com.gone", "com.updated", "com.applock.bloquearaplicaciones"),
                packages(uri));

        removed(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.gone")));
        // Both rows of the removed package are deleted, whatever their class names.
        assertEquals(Arrays.asList("com.updated", "com.applock.bloquearaplicaciones"), packages(uri));
    }

    /**
     * Delivers the broadcast to the receiver that the manifest declares for it. (Robolectric's
     * sendBroadcast() leaves out the data schemes of manifest filters, so it matches no intent
     * with data.)
     */
    private void removed(Intent intent) throws Exception {
        // Exactly one manifest receiver must match, so the instance created below is the only
        // candidate.
        final List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, intent);
    }

    /**
     * Lists the package column of every locked-app row ordered by id, so a package with two rows
     * shows up twice.
     */
    private List<String> packages(Uri uri) {
        final List<String> result = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[] { LockedAppContract.COLUMN_PACKAGE_NAME },
                null, null, LockedAppContract._ID)) {
            while (c.moveToNext())
                result.add(c.getString(0));
        }
        return result;
    }

}
