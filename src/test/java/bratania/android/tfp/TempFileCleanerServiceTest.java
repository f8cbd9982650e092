/*
 * Two tests drive TempFileCleanerService the way Android would, with helpers from TempFileTesting
 * that create temp files with their provider rows, list row paths, and idle the main looper while
 * polling. The first test binds in-process through onBind and asInterface and registers a status
 * listener. It passes a path whose length() blocks on a latch, which holds the worker in the
 * middle of its work, and checks that the status goes from busy to idle and that the file and its
 * row are gone. After unregistering, a plain clean-up removes an expired file and the listener
 * hears nothing more. The second test sends a cleaner pending intent naming one path and one row
 * id, and checks that only those two files and rows are removed.
 */
package bratania.android.tfp;

import static bratania.android.tfp.TempFileTesting.newTempFile;
import static bratania.android.tfp.TempFileTesting.rowPaths;
import static bratania.android.tfp.TempFileTesting.startCleaner;
import static bratania.android.tfp.TempFileTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.WakeLockService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * {@link TempFileCleanerService} as a client binds it, and its clean-up of given files.
 */
@RunWith(RobolectricTestRunner.class)
public class TempFileCleanerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aBoundClientHearsTheServiceBusyThenIdleAndReadsItsStatus() throws Exception {
        // The expiry is an hour ahead, so the file is not expired; it can only be removed because
        // the command names it.
        final File file = newTempFile(app, System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
        // The worker waits on this path until the test lets it go on, so the client meets the
        // service at work. (The status posted when work is handed to the executor is read when
        // the main thread gets to it, so by itself it may already say idle.)
        final CountDownLatch reached = new CountDownLatch(1);
        // The test counts the gate down to let the worker continue. The finally block counts it
        // down as well, so a failed assertion never leaves the worker blocked.
        final CountDownLatch gate = new CountDownLatch(1);
        final String path = file.getAbsolutePath();
        // length() signals reached and then waits on gate; every other method forwards to the real
        // path, so the service still ends up with the right file.
        final CharSequence gatedPath = new CharSequence() {
            @Override
            public int length() {
                reached.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return path.length();
            }

            @Override
            public char charAt(int index) {
                return path.charAt(index);
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return path.subSequence(start, end);
            }

            @Override
            public String toString() {
                return path;
            }
        };
        // Id 1 identifies the clean-up job; the only path given is the gated one.
        final Intent command = TempFileCleanerService.CleanerBuilder.forCleanUpWithId(app, 1)
                .setTempFilePaths(gatedPath).getIntent();
        // Resolving shows that the manifest declares a service for this intent.
        assertNotNull(app.getPackageManager().resolveService(command, 0));
        // The service is only created here; its start command comes later, after the idle status
        // has been read.
        final ServiceController<TempFileCleanerService> controller =
                Robolectric.buildService(TempFileCleanerService.class, command).create();
        // In one process the client gets the service's own binder, as bindService() hands it on.
        final WakeLockService service = WakeLockService.WakeLockServiceStub.asInterface(controller.get().onBind(command));
        final List<Integer> statuses = new ArrayList<>();
        final IWakeLockServiceEventListener listener = new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStatusChanged(int status) {
                statuses.add(status);
            }

            @Override
            public void onMessage(Message message) {
            }
        };
        try {
            // The status before any command is taken as the idle value that later readings are
            // compared with.
            final int idle = service.getStatus();
            controller.startCommand(0, 1);
            // Waits up to 10 s until the worker is inside length(), so the service is provably at
            // work.
            assertTrue(reached.await(10, TimeUnit.SECONDS));
            final int running = service.getStatus();
            assertNotEquals(idle, running);

            // Idling before registering handles status updates posted earlier, so they never reach
            // the listener. After registering, the listener holds exactly one entry, the busy
            // status.
            shadowOf(Looper.getMainLooper()).idle();
            service.registerEventListener(listener);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList(running), statuses);
            // Releasing the gate lets the worker finish; waitUntil runs the main looper until the
            // idle status reaches the listener.
            gate.countDown();
            waitUntil(() -> statuses.size() == 2);
            assertEquals(Arrays.asList(running, idle), statuses);
            assertEquals(idle, service.getStatus());
            assertFalse(file.exists());
            assertFalse(rowPaths(app).contains(path));

            // Unregistered, the listener must not grow. This second command, with start id 2 on
            // the same controller, cleans expired files only.
            service.unregisterEventListener(listener);
            final File expired = newTempFile(app, System.currentTimeMillis() - 1000);
            controller.withIntent(TempFileCleanerService.CleanerBuilder.forCleanUp(app).getIntent()).startCommand(0, 2);
            waitUntil(() -> !rowPaths(app).contains(expired.getAbsolutePath()));
            assertFalse(expired.exists());
            // Still two entries: the status changes from the second clean-up were not delivered.
            assertEquals(2, statuses.size());
        } finally {
            gate.countDown();
            controller.destroy();
        }
    }

    @Test
    public void givenPathsOrIdsItDeletesJustThose() throws Exception {
        // byPath, byId and kept expire an hour from now. Only expired is past its expiry, by one
        // second.
        final long later = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
        final File byPath = newTempFile(app, later);
        final File byId = newTempFile(app, later);
        final File kept = newTempFile(app, later);
        final File expired = newTempFile(app, System.currentTimeMillis() - 1000);
        final long id;
        // Looks up the row id of byId by its path, so that file can be named by id instead of by
        // path.
        try (Cursor c = app.getContentResolver().query(
                ProviderUris.getContentUri(app, TempFileProvider.class, TempFileProvider.TempFileColumns.class),
                new String[] { "_id" }, "file_path = ?", new String[] { byId.getAbsolutePath() }, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }

        // The job id here is a string, "some-row". Only byPath is given as a path.
        final TempFileCleanerService.CleanerBuilder builder = TempFileCleanerService.CleanerBuilder
                .forCleanUpWithId(app, "some-row").setTempFilePaths(new CharSequence[] { byPath.getAbsolutePath() });
        // The ids extra carries byId's row id in an ArrayList of Long, put on the builder's intent
        // before the pending intent is created.
        builder.getIntent().putExtra(TempFileCleanerService.EXTRA_TEMP_FILE_IDS, new ArrayList<>(Arrays.asList(id)));
        // Sending the pending intent records a started-service intent, which startCleaner then
        // resolves and runs.
        builder.createPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT).send();
        final ServiceController<TempFileCleanerService> controller = startCleaner(app);
        try {
            // Waits until the row for byPath disappears; by then the worker has handled the whole
            // command.
            waitUntil(() -> !rowPaths(app).contains(byPath.getAbsolutePath()));
            assertFalse(byPath.exists());
            assertFalse(byId.exists());
            assertFalse(rowPaths(app).contains(byId.getAbsolutePath()));
            // With paths or ids given, expired files wait for their own clean-up.
            assertTrue(kept.exists() && expired.exists());
            assertTrue(rowPaths(app).containsAll(Arrays.asList(kept.getAbsolutePath(), expired.getAbsolutePath())));
        } finally {
            controller.destroy();
        }
    }

}
