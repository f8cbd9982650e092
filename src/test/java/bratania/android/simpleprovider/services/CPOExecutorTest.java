/*
 * One test checks that a batch started through CPOExecutor.BatchBuilder takes effect in the
 * content provider, and that its pending intent is broadcast only when the batch succeeds. It
 * inserts a note row through PrivateNoteProvider's content URI, then starts two batches: an insert
 * aimed at the row URI, which fails, and a delete of that row. Each start is taken from the
 * shadow's started services and run by hand as a Robolectric service. The test then polls for up
 * to five seconds for a broadcast before checking that the table is empty and that exactly one
 * broadcast, "deleted", was sent.
 */
package bratania.android.simpleprovider.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.providers.PrivateNoteProvider;
import app.providers.PrivateNoteProvider.PrivateNoteContract;

import bratania.android.simpleprovider.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A batch started in the service is applied there, and its pending intent is sent after it, only if it succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class CPOExecutorTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void startAppliesTheBatchThenSendsThePendingIntent() throws Exception {
        // ProviderUris builds the table URI from the provider and contract classes, the same way
        // the app addresses it.
        final Uri uri = ProviderUris.getContentUri(context, PrivateNoteProvider.class, PrivateNoteContract.class);
        final ContentValues values = new ContentValues();
        values.put("hint", "a");
        // The returned row URI is the target of both batches: the failing insert and the delete.
        final Uri row = context.getContentResolver().insert(uri, values);

        // A batch that fails (a row uri takes no insert) sends nothing.
        CPOExecutor.BatchBuilder.newInstance(context, null, uri).addOperation(
                ContentProviderOperation.newInsert(row).withValues(values).build())
                .setPendingIntent(cleaner("failed")).start();
        // Each start is run before the next one, so getNextStartedService hands the intents over
        // in the order they were started.
        runStartedService();

        // This builder is given the URI's authority string, while the first one was given the URI
        // itself.
        CPOExecutor.BatchBuilder.newInstance(context, null, uri.getAuthority())
                .addOperation(ContentProviderOperation.newDelete(row).build())
                .setPendingIntent(cleaner("deleted")).start();
        runStartedService();

        // Waits up to 100 × 50 ms, about five seconds, for the first broadcast to appear, since
        // the assertions below depend on the batch having run.
        for (int i = 0; i < 100 && shadowOf(context).getBroadcastIntents().isEmpty(); i++)
            Thread.sleep(50);
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // A single broadcast shows that the failed batch sent nothing and the successful one sent
        // its own.
        assertEquals(1, shadowOf(context).getBroadcastIntents().size());
        assertEquals("deleted", shadowOf(context).getBroadcastIntents().get(0).getAction());
    }

    /**
     * Both pending intents use request code 0; their different actions keep them apart.
     */
    private PendingIntent cleaner(final String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Checks that the started intent names CPOExecutor, then creates the service with it and
     * delivers one start command with start id 1.
     */
    private void runStartedService() {
        final Intent intent = shadowOf(context).getNextStartedService();
        assertNotNull(intent);
        assertEquals(CPOExecutor.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(CPOExecutor.class, intent).create().startCommand(0, 1);
    }
}
