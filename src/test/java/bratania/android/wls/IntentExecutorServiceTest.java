/*
 * Builds an IntentExecutorService pending intent that starts the home activity and then sends an
 * attached broadcast pending intent ("test.AFTER"), and sends it. The test takes the resulting
 * started-service intent, runs the service with it, and idles the main looper for up to 10 s until
 * a broadcast shows up. It then checks that the broadcast is the attached one and that the home
 * activity was started with FLAG_ACTIVITY_NEW_TASK.
 */
package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The pending intent of {@link IntentExecutorService}, as the lock screen sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentExecutorServiceTest {

    @Test
    public void itsPendingIntentStartsTheActivityThenSendsTheAttachedPendingIntent() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowApplication shadowApp = shadowOf(app);
        // The home intent serves both as the builder's constructor argument and as the intent to
        // run as an activity.
        final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The attached pending intent; its action is what the test waits for among the broadcasts.
        final PendingIntent after = PendingIntent.getBroadcast(app, 0, new Intent("test.AFTER"),
                PendingIntent.FLAG_IMMUTABLE);
        new IntentExecutorService.Builder(app, home)
                .setIntent(home, IntentExecutorService.IntentType.ACTIVITY)
                .addPostPendingIntents(after)
                .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                .send();

        // Android starts the service that the manifest declares for the sent intent.
        final Intent command = shadowApp.getNextStartedService();
        // Resolving shows that the manifest declares a service for the sent intent.
        assertNotNull(app.getPackageManager().resolveService(command, 0));
        final ServiceController<IntentExecutorService> service =
                Robolectric.buildService(IntentExecutorService.class, command).create().startCommand(0, 1);
        try {
            // Polls every 10 ms, idling the main looper each time, until the first broadcast
            // arrives or 10 s pass.
            final long deadline = System.currentTimeMillis() + 10000;
            while (shadowApp.getBroadcastIntents().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The first broadcast is the attached pending intent, sent after the activity start.
            assertEquals("test.AFTER", shadowApp.getBroadcastIntents().get(0).getAction());
            final Intent started = shadowApp.getNextStartedActivity();
            assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
            // A service has no task: the activity gets a new one.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        } finally {
            // Destroying in finally stops the service even when an assertion fails.
            service.destroy();
        }
    }

}
