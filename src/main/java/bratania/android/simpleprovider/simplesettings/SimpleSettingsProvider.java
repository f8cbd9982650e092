package bratania.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleContentProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

import java.security.SecureRandom;

/**
 * Keeps settings by name in a database, so they last across restarts. Read and write them with {@link Settings}.
 */
public class SimpleSettingsProvider extends SimpleContentProvider {

    /**
     * Contract of the "settings" table: one row per setting.
     */
    @Table(name = SettingsContract.TABLE_NAME)
    public interface SettingsContract extends BaseTable {

        /** Table name: {@value}. */
        String TABLE_NAME = "settings";

        /**
         * The setting's name.
         */
        @Column(type = Column.Type.TEXT, unique = true, notNull = true)
        String COLUMN_NAME = "name";

        /**
         * The setting's value, kept as it is given (integers, bytes).
         */
        @Column(type = Column.Type.BLOB)
        String COLUMN_VALUE = "value";

    }// SettingsContract

    /**
     * Typed access to the settings, and the app's encryption key.
     */
    public static final class Settings {

        /**
         * Name of the setting that holds the encryption key.
         */
        private static final String ENCRYPTION_KEY = SimpleSettingsProvider.class.getName() + ".ENCRYPTION_KEY";

        /**
         * Length of the encryption key, in bytes.
         */
        private static final int ENCRYPTION_KEY_LENGTH = 32;

        private Settings() {
        }// constructor()

        /**
         * Gives the app's encryption key. The key is made once, on the first call, and kept in the settings, so it
         * stays the same across restarts.
         * 
         * @param context The context.
         * @return The key bytes.
         */
        public static synchronized byte[] getEncryptionKey(final Context context) {
            // A stored key is returned as it is; a new one is made only when no row holds a value.
            byte[] result = getBytes(context, ENCRYPTION_KEY);
            if (result == null) {
                // 32 bytes is a 256-bit key.
                final byte[] key = new byte[ENCRYPTION_KEY_LENGTH];
                // SecureRandom gives unpredictable bytes, which a key needs and java.util.Random
                // does not.
                new SecureRandom().nextBytes(key);
                final ContentValues values = new ContentValues();
                values.put(SettingsContract.COLUMN_NAME, ENCRYPTION_KEY);
                values.put(SettingsContract.COLUMN_VALUE, key);
                // COLUMN_NAME is declared unique, so the table can hold at most one row for the
                // key.
                context.getContentResolver().insert(getContentUri(context), values);
                // Read it back: if another process stored a key first, that one is kept.
                result = getBytes(context, ENCRYPTION_KEY);
            }
            return result;
        }// getEncryptionKey()

        /**
         * Gives a {@code long} setting.
         * 
         * @param context The context.
         * @param name The setting's name.
         * @param defaultValue The value if the setting has none.
         * @return The value.
         */
        public static long getLong(final Context context, final String name, final long defaultValue) {
            final Cursor cursor = query(context, name);
            try {
                // No cursor, no row and a NULL value all give the default.
                return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0)
                        : defaultValue;
            } finally {
                // Closed on every path, including when the cursor read throws.
                if (cursor != null)
                    cursor.close();
            }
        }// getLong()

        /**
         * Gives an {@code int} setting.
         * 
         * @param context The context.
         * @param name The setting's name.
         * @param defaultValue The value if the setting has none.
         * @return The value.
         */
        public static int getInt(final Context context, final String name, final int defaultValue) {
            // The cast keeps the low 32 bits: a stored 4294967297 comes back as 1.
            return (int) getLong(context, name, defaultValue);
        }// getInt()

        /**
         * Gives a {@code boolean} setting.
         * 
         * @param context The context.
         * @param name The setting's name.
         * @param defaultValue The value if the setting has none.
         * @return The value.
         */
        public static boolean getBoolean(final Context context, final String name, final boolean defaultValue) {
            // Any non-zero value reads as true; the default goes in as 1 or 0 so it comes back as
            // itself.
            return getLong(context, name, defaultValue ? 1 : 0) != 0;
        }// getBoolean()

        /**
         * Sets a {@code long} setting.
         * 
         * @param context The context.
         * @param name The setting's name.
         * @param value The value.
         */
        public static void setLong(final Context context, final String name, final long value) {
            final ContentValues values = new ContentValues();
            // SQLite keeps a value's own type even in a BLOB column, so the long stays an integer
            // that getLong() reads back.
            values.put(SettingsContract.COLUMN_VALUE, value);
            put(context, name, values);
        }// setLong()

        /**
         * Sets an {@code int} setting.
         * 
         * @param context The context.
         * @param name The setting's name.
         * @param value The value.
         */
        public static void setInt(final Context context, final String name, final int value) {
            setLong(context, name, value);
        }// setInt()

        /**
         * Sets a {@code boolean} setting.
         * 
         * @param context The context.
         * @param name The setting's name.
         * @param value The value.
         */
        public static void setBoolean(final Context context, final String name, final boolean value) {
            // Booleans are stored as 1 and 0, which getBoolean() reads back through getLong().
            setLong(context, name, value ? 1 : 0);
        }// setBoolean()

        /**
         * Gives a setting's bytes, or {@code null} if it has none.
         */
        private static byte[] getBytes(final Context context, final String name) {
            final Cursor cursor = query(context, name);
            try {
                // getBlob() returns the bytes as stored; a setting written as an integer is not
                // turned into its bytes.
                return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getBlob(0) : null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }// getBytes()

        /**
         * Queries the value of a setting.
         */
        private static Cursor query(final Context context, final String name) {
            // The name is passed as a bound argument for "?", so any characters in it are matched
            // literally and never read as SQL.
            return context.getContentResolver().query(getContentUri(context),
                    new String[] { SettingsContract.COLUMN_VALUE }, SettingsContract.COLUMN_NAME + "=?",
                    new String[] { name }, null);
        }// query()

        /**
         * Stores the value of a setting: updates its row, or inserts one if it has none.
         */
        private static void put(final Context context, final String name, final ContentValues values) {
            final Uri uri = getContentUri(context);
            // Update first: an existing row keeps its name, so only the value needs to be given.
            if (context.getContentResolver().update(uri, values, SettingsContract.COLUMN_NAME + "=?",
                    new String[] { name }) == 0) {
                // The name is added only for the insert, and it is added to the caller's
                // ContentValues.
                values.put(SettingsContract.COLUMN_NAME, name);
                context.getContentResolver().insert(uri, values);
            }
        }// put()

        /**
         * The uri of the settings table.
         */
        private static Uri getContentUri(final Context context) {
            return ProviderUris.getContentUri(context, SimpleSettingsProvider.class, SettingsContract.class);
        }// getContentUri()

    }// Settings

}
