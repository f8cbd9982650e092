/*
 * Declares the provider and table contract for private media rows. Each row holds a type code, the
 * uri of the stored file, an optional thumbnail, the original name and uri, a mime type and a
 * visible flag. setVisible updates that flag through the content resolver. The cipher helpers give
 * the AES ciphers that TmpMediaProvider uses to decrypt a stored file while serving it.
 */
package app.providers;

import android.content.ContentValues;
import android.content.Context;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.SimpleContentProvider;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import javax.crypto.Cipher;

/**
 * This class provides hidden media files from user.
 */
public final class PrivateMediaProvider extends SimpleContentProvider {

    @Override
    protected String getDatabaseName() {
        return "private_media.sqlite";
    }

    @SuppressWarnings({ "WeakerAccess", "unused" })
    @bratania.android.simpleprovider.annotation.Table(name = PrivateMediaContract.TABLE_NAME, defaultSortOrder = "_date_modified DESC")
    public static final class PrivateMediaContract implements bratania.android.simpleprovider.database.TimestampedTable {

        public static final String UUID = "4a6ec6f6-d551-4365-87c1-da9ebcce31c3";

        // These are the codes stored in the not-null type column; TYPE_UNKNOWN's -1 lies outside
        // the 0 and 1 used for photo and video.
        public static final int TYPE_PHOTO = 0;
        public static final int TYPE_VIDEO = 1;

        public static final int TYPE_UNKNOWN = -1;

        public static final String TABLE_NAME = "private_media";

        @Column(type = Column.Type.INTEGER, notNull = true)
        public static final String COLUMN_TYPE = "type";

        @Column(type = Column.Type.TEXT, notNull = true)
        public static final String COLUMN_URI = "uri";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_THUMBNAIL_URI = "thumbnail_uri";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_ORIGINAL_NAME = "original_name";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_ORIGINAL_URI = "original_uri";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_MIME = "mime";

        // visible defaults to 1, so a new row is shown unless it is inserted with 0; setVisible
        // writes only 0 or 1 here.
        @Column(type = Column.Type.INTEGER, notNull = true, nonNegative = true, defaultValue = 1L)
        public static final String COLUMN_VISIBLE = "visible";

        private PrivateMediaContract() {
        }

        // Updates the row addressed by the id-bearing content uri with a null selection, so only
        // that row's visible column changes; the count of changed rows is discarded.
        public static void setVisible(Context context, long id, boolean visible) {
            ContentValues values = new ContentValues();
            values.put(PrivateMediaContract.COLUMN_VISIBLE, visible ? 1 : 0);
            context.getContentResolver().update(
                    bratania.android.simpleprovider.ProviderUris.getContentUri(context,
                                   PrivateMediaProvider.class,
                                   PrivateMediaContract.class,
                                   id),
                    values, null, null);
        }

        // Both helpers fetch the key from settings on each call and pass the same bytes twice to
        // newAesCipher, so a file written with the encrypt cipher decrypts only while that key
        // stays the same.
        public static final Cipher getEncryptCipher(Context context) {
            final byte[] key = SimpleSettingsProvider.Settings.getEncryptionKey(context);
            return bratania.android.codec.Ciphers.newAesCipher(Cipher.ENCRYPT_MODE, key, key);
        }

        public static final Cipher getDecryptCipher(Context context) {
            final byte[] key = SimpleSettingsProvider.Settings.getEncryptionKey(context);
            return bratania.android.codec.Ciphers.newAesCipher(Cipher.DECRYPT_MODE, key, key);
        }

    }//class PrivateMediaContract

}
