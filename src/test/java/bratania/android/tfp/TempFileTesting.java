package bratania.android.tfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.tfp.TempFileProvider.TempFileColumns;
import bratania.android.wls.CommandReceiver;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * What the temp-file clean-up tests share: files on disk with their rows, the clean-up alarm, and
 * starting the service that Android would start.
 */
public final class TempFileTesting {

    private TempFileTesting() {
    }

    /** A temp file recorded by {@link TempFileProvider}, made on disk. */
    public static File newTempFile(Context context, long expirationDate) throws Exception {
        // The provider gives a path but leaves the file absent; createNewFile() must return true,
        // or the file already existed.
        final File file = TempFileProvider.createTempFile(context, expirationDate, null);
        assertTrue(file.createNewFile());
        return file;
    }

    /** The paths in the temp files' rows. */
    public static List<String> rowPaths(Context context) {
        final List<String> result = new ArrayList<>();
        // All rows, with no selection.
        try (Cursor c = context.getContentResolver().query(
                ProviderUris.getContentUri(context, TempFileProvider.class, TempFileColumns.class),
                new String[] { TempFileColumns.COLUMN_FILE_PATH }, null, null, null)) {
            while (c.moveToNext())
                result.add(c.getString(0));
        }
        return result;
    }

    /** The scheduled alarm that {@link CommandReceiver} gets, or null. */
    public static ScheduledAlarm commandAlarm(Context context) {
        // Matches the component of the intent saved in each alarm's pending intent; the first
        // match is returned.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms())
            if (CommandReceiver.class.getName()
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    /** Starts the service of the next started intent, as the manifest declares it. */
    public static ServiceController<TempFileCleanerService> startCleaner(Context context) {
        // Takes the next intent off the queue of started services.
        final Intent command = shadowOf((android.app.Application) context.getApplicationContext())
                .getNextStartedService();
        // Resolving through the package manager checks that the manifest declares the service for
        // this intent.
        assertEquals(TempFileCleanerService.class.getName(),
                context.getPackageManager().resolveService(command, 0).serviceInfo.name);
        return Robolectric.buildService(TempFileCleanerService.class, command).create().startCommand(0, 1);
    }

    /** Runs the main looper until the service's worker has brought about the condition. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s. Each round moves the main looper 100 ms ahead, so posted and
        // delayed work runs. It also sleeps 10 ms of real time so the worker thread can go on.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

}
