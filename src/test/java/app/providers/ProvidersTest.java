/*
 * Uses the notes and locked-apps providers only through the content resolver, with each URI built
 * from the provider and its contract class. The notes test inserts, edits and reads notes. Their
 * text is encrypted before each insert or update and decrypted after each query, and the test
 * checks the order and the hint shortening. The locked-apps test covers the default name order,
 * refused duplicates, paging by sort clause and by query parameter, and the rollback of a failed
 * batch.
 */
package app.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import app.providers.LockedAppProvider.LockedAppContract;
import app.providers.PrivateNoteProvider.PrivateNoteContract;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's providers through their contracts and the content resolver, as the screens and services use them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void notesComeBackNewestFirstByModificationAndDecrypt() throws Exception {
        final Uri uri = ProviderUris.getContentUri(context, PrivateNoteProvider.class, PrivateNoteContract.class);
        final Uri first = insertNote(uri, "first note text");
        // A short sleep gives the two notes different modification times, so the newest-first
        // order is decided and not a tie.
        Thread.sleep(5);
        insertNote(uri, "second note text");
        // Each insert is expected to notify observers; the check asks for at least two notified
        // URIs, since more may be recorded.
        assertTrue(shadowOf(resolver).getNotifiedUris().size() >= 2);
        assertEquals(List.of("second note text", "first note text"), notes(uri));

        // Editing the older note makes it the newest.
        Thread.sleep(5);
        final ContentValues values = new ContentValues();
        values.put("note", PrivateNoteContract.encryptNote(context, "first note edited"));
        // The URI returned by the first insert addresses one row, so exactly one row is updated.
        assertEquals(1, resolver.update(first, values, null, null));
        assertEquals(List.of("first note edited", "second note text"), notes(uri));

        assertFalse(PrivateNoteContract.encryptNote(context, "secret").contains("secret"));
        // "buy milk today" comes back as "buy milk" with an ellipsis, the last word dropped; a
        // text as short as "short" is kept whole.
        assertEquals("buy milk…", PrivateNoteContract.shortenHint(context, "buy milk today"));
        assertEquals("short", PrivateNoteContract.shortenHint(context, "short"));
    }

    /**
     * Stores the shortened hint in clear and only the encrypted text in the note column, then
     * returns the new row's URI.
     */
    private Uri insertNote(final Uri uri, final String text) {
        final ContentValues values = new ContentValues();
        values.put("hint", PrivateNoteContract.shortenHint(context, text));
        values.put("note", PrivateNoteContract.encryptNote(context, text));
        return resolver.insert(uri, values);
    }

    /**
     * Decrypts every note column in the provider's default order, since the query passes no sort
     * order.
     */
    private List<String> notes(final Uri uri) {
        final List<String> result = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext())
                result.add(PrivateNoteContract.decryptNote(context, c.getString(c.getColumnIndex("note"))));
        }
        return result;
    }

    @Test
    public void lockedAppsSortByNameRefuseDuplicatesAndPage() throws Exception {
        final Uri uri = ProviderUris.getContentUri(context, LockedAppProvider.class, LockedAppContract.class);
        assertNotNull(resolver.insert(uri, app("p.b", "B", "banana")));
        assertNotNull(resolver.insert(uri, app("p.c", "C", "Cherry")));
        assertNotNull(resolver.insert(uri, app("p.a", "A", "apple")));
        // Same package and class as the first row, so the insert is refused and returns null
        // although the display name differs.
        assertNull(resolver.insert(uri, app("p.a", "A", "again")));

        // The default order ignores case: "Cherry" sorts after "banana", while a binary order
        // would put capital C before lower-case a.
        assertEquals(List.of("apple", "banana", "Cherry"), names(uri, null));
        // The sort order reaches SQL as it stands, so the LIMIT and OFFSET in it page the result:
        // one row, after skipping "apple".
        assertEquals(List.of("banana"), names(uri, "display_name COLLATE NOCASE LIMIT 1 OFFSET 1"));
        assertEquals(List.of("apple", "banana"), names(uri.buildUpon()
                .appendQueryParameter(SimpleContentProvider.QUERY_PARAM_LIMIT, "2").build(), null));
        // None of the rows set the locked column, and all three are expected to count as unlocked.
        try (Cursor c = resolver.query(uri, new String[] { "COUNT(*)" }, "locked = 0", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getInt(0));
        }

        // A batch is one transaction: the refused row undoes the good one.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(uri).withValues(app("p.d", "D", "date")).build());
        batch.add(ContentProviderOperation.newInsert(uri).withValues(app("p.a", "A", "again")).build());
        try {
            resolver.applyBatch(uri.getAuthority(), batch);
            fail();
        } catch (OperationApplicationException expected) {
        }
        // Only the three earlier rows remain, so the "date" row from the batch's first operation
        // was rolled back.
        assertEquals(List.of("apple", "banana", "Cherry"), names(uri, null));
    }

    private static ContentValues app(final String packageName, final String className, final String name) {
        final ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("class_name", className);
        values.put("display_name", name);
        values.put("failed_unlocking_attempts", 0);
        return values;
    }

    private List<String> names(final Uri uri, final String sortOrder) {
        final List<String> result = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[] { "display_name" }, null, null, sortOrder)) {
            while (c.moveToNext())
                result.add(c.getString(0));
        }
        return result;
    }
}
