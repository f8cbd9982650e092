/*
 * Checks that TempFileProvider.createTempFile records a row with the file's path, expiry and tag,
 * and puts the file in the private directory named after the provider's authority. It then creates
 * the file on disk and checks that deleteTempFile removes both the file and its row.
 */
package bratania.android.tfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.tfp.TempFileProvider.TempFileColumns;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Temp files are recorded with path, expiry and tag, and deleted with their rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TempFileProviderTest {

    @Test
    public void createRecordsTheFileAndDeleteRemovesFileAndRow() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Expiry 12345 and tag "photos" are arbitrary values, checked back from the row below.
        final File file = TempFileProvider.createTempFile(context, 12345L, "photos");
        assertEquals(context.getDir(TempFileProvider.AUTHORITY, Context.MODE_PRIVATE), file.getParentFile());

        final Uri uri = ProviderUris.getContentUri(context, TempFileProvider.class, TempFileColumns.class);
        // The content URI built from the provider class carries the provider's AUTHORITY.
        assertEquals(TempFileProvider.AUTHORITY, uri.getAuthority());
        try (Cursor c = context.getContentResolver().query(uri, new String[] { TempFileColumns.COLUMN_FILE_PATH,
                TempFileColumns.COLUMN_EXPIRATION_DATE, TempFileColumns.COLUMN_TAG }, null, null, null)) {
            // Exactly one row, for the file just created.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(file.getAbsolutePath(), c.getString(0));
            assertEquals(12345L, c.getLong(1));
            assertEquals("photos", c.getString(2));
        }

        // createTempFile only records the row and does not make the file, so it is created here
        // and deleteTempFile has a file to remove.
        new FileOutputStream(file).close();
        TempFileProvider.deleteTempFile(context, file);
        assertFalse(file.exists());
        // With a null projection and selection the query covers the whole table; no rows are left.
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.getCount() == 0);
        }
    }
}
