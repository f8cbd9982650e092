/*
 * Writes an int, a long and a boolean through the static Settings helpers of
 * SimpleSettingsProvider and reads its 32-byte encryption key. It then creates a second provider
 * instance and reads everything back, expecting the same values and the same key. It also checks
 * that unknown names return the caller's default.
 */
package bratania.android.simpleprovider.simplesettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings store behind the app's settings and its encryption key.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsProviderTest {

    @Test
    public void settingsAndKeySurviveANewProviderInstance() {
        final Context context = RuntimeEnvironment.getApplication();
        // Before anything is stored, the default passed in (7) comes back.
        assertEquals(7, Settings.getInt(context, "threshold", 7));
        Settings.setInt(context, "threshold", 3);
        // The second write replaces the first, so 5 is read back later, not 3.
        Settings.setInt(context, "threshold", 5);
        Settings.setLong(context, "delay", 60000L);
        Settings.setBoolean(context, "delete", true);
        final byte[] key = Settings.getEncryptionKey(context);
        assertEquals(32, key.length);
        // A second read of the key returns the same bytes as the first.
        assertArrayEquals(key, Settings.getEncryptionKey(context));

        // As after a restart: a new provider instance on the same database file.
        Robolectric.buildContentProvider(SimpleSettingsProvider.class).create();
        assertEquals(5, Settings.getInt(context, "threshold", 7));
        assertEquals(60000L, Settings.getLong(context, "delay", 0L));
        assertTrue(Settings.getBoolean(context, "delete", false));
        // A name that was never written returns its default, false.
        assertFalse(Settings.getBoolean(context, "other", false));
        assertArrayEquals(key, Settings.getEncryptionKey(context));
    }
}
