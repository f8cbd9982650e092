package app.providers;

import android.content.ContentValues;
import android.content.Context;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.c;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import javax.crypto.Cipher;

/**
 * This class provides hidden media files from user.
 */
public final class PrivateMediaProvider extends c {

    @Override
    protected String a() {
        return "private_media.sqlite";
    }

    @SuppressWarnings({ "WeakerAccess", "unused" })
    @bratania.android.simpleprovider.annotation.a(a = PrivateMediaContract.TABLE_NAME, c = "_date_modified DESC")
    public static final class PrivateMediaContract implements bratania.android.simpleprovider.database.b {

        public static final String UUID = "4a6ec6f6-d551-4365-87c1-da9ebcce31c3";

        public static final int TYPE_PHOTO = 0;
        public static final int TYPE_VIDEO = 1;

        public static final int TYPE_UNKNOWN = -1;

        public static final String TABLE_NAME = "private_media";

        @Column(a = Column.Type.INTEGER, d = true)
        public static final String COLUMN_TYPE = "type";

        @Column(a = Column.Type.TEXT, d = true)
        public static final String COLUMN_URI = "uri";

        @Column(a = Column.Type.TEXT)
        public static final String COLUMN_THUMBNAIL_URI = "thumbnail_uri";

        @Column(a = Column.Type.TEXT)
        public static final String COLUMN_ORIGINAL_NAME = "original_name";

        @Column(a = Column.Type.TEXT)
        public static final String COLUMN_ORIGINAL_URI = "original_uri";

        @Column(a = Column.Type.TEXT)
        public static final String COLUMN_MIME = "mime";

        @Column(a = Column.Type.INTEGER, d = true, e = true, f = 1L)
        public static final String COLUMN_VISIBLE = "visible";

        private PrivateMediaContract() {
        }

        public static void setVisible(Context context, long id, boolean visible) {
            ContentValues values = new ContentValues();
            values.put(PrivateMediaContract.COLUMN_VISIBLE, visible ? 1 : 0);
            context.getContentResolver().update(
                    bratania.android.simpleprovider.b.a(context,
                                   PrivateMediaProvider.class,
                                   PrivateMediaContract.class,
                                   id),
                    values, null, null);
        }

        public static final Cipher getEncryptCipher(Context context) {
            final byte[] key = SimpleSettingsProvider.a.a(context);
            return bratania.android.b.b.a(Cipher.ENCRYPT_MODE, key, key);
        }

        public static final Cipher getDecryptCipher(Context context) {
            final byte[] key = SimpleSettingsProvider.a.a(context);
            return bratania.android.b.b.a(Cipher.DECRYPT_MODE, key, key);
        }

    }//class PrivateMediaContract

}
