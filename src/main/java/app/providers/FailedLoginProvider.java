/*
 * Declares the SQLite-backed provider for failed login records and the contract of its table,
 * whose rows hold an app name, a photo uri and a thumbnail uri. TmpMediaProvider reads the photo
 * uri and pairs it with the decrypt cipher from this contract to stream the photo.
 */
package app.providers;

import android.content.Context;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.SimpleContentProvider;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import javax.crypto.Cipher;

public final class FailedLoginProvider extends SimpleContentProvider {

    @Override
    protected String getDatabaseName() {
        return "failed_logins.sqlite";
    }

    /**
     * Contract of "failed_logins" table.
     */
    @bratania.android.simpleprovider.annotation.Table(name = FailedLoginContract.TABLE_NAME, defaultSortOrder = "_date_modified DESC")
    public static final class FailedLoginContract implements bratania.android.simpleprovider.database.TimestampedTable {

        private FailedLoginContract() {
        }

        public static final String UUID = "46c5a062-cf8d-48d1-808e-98f0fc78e5cc";

        public static final String TABLE_NAME = "failed_logins";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_APP_NAME = "app_name";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_PHOTO_URI = "photo_uri";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_PHOTO_THUMBNAIL_URI = "photo_thumbnail_uri";

        /**
         * Both cipher helpers read the key from settings on each call and pass the same bytes
         * twice to newAesCipher. Data written with getEncryptCipher decrypts with getDecryptCipher
         * only while that stored key is unchanged.
         */
        public static final Cipher getEncryptCipher(Context context) {
            final byte[] key = SimpleSettingsProvider.Settings.getEncryptionKey(context);
            return bratania.android.codec.Ciphers.newAesCipher(Cipher.ENCRYPT_MODE, key, key);
        }

        public static final Cipher getDecryptCipher(Context context) {
            final byte[] key = SimpleSettingsProvider.Settings.getEncryptionKey(context);
            return bratania.android.codec.Ciphers.newAesCipher(Cipher.DECRYPT_MODE, key, key);
        }

    }//class FailedLoginContract

}
