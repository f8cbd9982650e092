package app.providers;

import android.content.Context;

import com.applock.bloquearaplicaciones.R;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.SimpleContentProvider;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

/**
 * Provider for the "private_notes" table. Notes are stored encrypted as Base36 text.
 */
public final class PrivateNoteProvider extends SimpleContentProvider {

    @Override
    protected String getDatabaseName() {
        return "private_notes.sqlite";
    }

    @SuppressWarnings({ "WeakerAccess", "unused" })
    @bratania.android.simpleprovider.annotation.Table(name = PrivateNoteContract.TABLE_NAME, defaultSortOrder = "_date_modified DESC")
    public static final class PrivateNoteContract implements bratania.android.simpleprovider.database.TimestampedTable {

        public static final String UUID = "beb310ad-efb2-4721-98a1-6b2f98c38f47";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_HINT = "hint";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_NOTE = "note";

        public static final String TABLE_NAME = "private_notes";

        /** The short hint length. */
        public static final int SHORT_HINT = 5;

        /** The medium hint length. */
        public static final int MEDIUM_HINT = 10;

        /** The long hint length. */
        public static final int LONG_HINT = 20;

        /** All hint lengths that supported, from large to small. */
        private static final int[] HINT_LENGTHS = { LONG_HINT, MEDIUM_HINT, SHORT_HINT };

        private PrivateNoteContract() {
        }

        /**
         * Shortens the text for the hint.
         * <p/>
         * If the text is longer than the shortest supported hint length, it is cut at its last space (or kept whole
         * when it has none) and the ellipsize symbol is appended.
         *
         * @param context
         *            the context to retrieve the ellipsize symbol. The string resource is {@code symbol__ellipsize}.
         * @param text
         *            the text
         * @return the hint
         */
        public static String shortenHint(Context context, String text) {
            String result = null;
            // The loop starts from the shortest length. Text of length 5 or less falls through
            // every step to i == 0 and is returned unchanged. Anything longer is cut in the first
            // step, so the medium and long lengths never decide the result. A null text throws.
            for (int i = HINT_LENGTHS.length - 1; i >= 0; i--) {
                if (text.length() <= HINT_LENGTHS[i]) {
                    if (i == 0) {
                        result = text;
                        break;
                    } else continue;
                }

                // Example: "hello big world" (15 chars) has its last space at 9, giving "hello
                // big" plus the ellipsis. "abcdefgh" has no space and is kept whole plus the
                // ellipsis. A space only at index 0 counts as none.
                int t = -1;
                if (text.length() > HINT_LENGTHS[i]) {
                    t = text.lastIndexOf(' ');
                    if (t <= 0) t = text.length();
                }

                if (t > 0) result = text.substring(0, t) + context.getString(R.string.symbol__ellipsize);
                else result = text;
                break;
            }
            return result;
        }

        /**
         * Encrypts the note.
         *
         * @param context
         *            the context
         * @param note
         *            the note to encrypt. If {@code NULL}, an empty byte array will be encrypted
         * @return the encoded encrypted note
         */
        public static String encryptNote(Context context, String note) {
            // The key is read on every call. A note encrypted under one key will not decrypt
            // correctly after the key changes.
            byte[] key = SimpleSettingsProvider.Settings.getEncryptionKey(context);
            // getBytes() and new String() in decryptNote both use the platform default charset, so
            // they must stay on the same one for notes to round-trip.
            byte[] input = note == null ? new byte[0] : note.getBytes();
            // Base36 turns the cipher bytes into text that fits the TEXT column.
            return bratania.android.codec.Base36.toBase36(bratania.android.codec.Ciphers.encrypt(key, key, input));
        }

        /**
         * Decrypts the note.
         *
         * @param context
         *            the context
         * @param encryptedNote
         *            the encoded encrypted note
         * @return the decrypted note
         */
        public static String decryptNote(Context context, String encryptedNote) {
            String result = null;
            // Null is returned only for a null argument. A note encrypted from null still decrypts
            // to a string.
            if (encryptedNote != null) {
                byte[] key = SimpleSettingsProvider.Settings.getEncryptionKey(context);
                byte[] decryptedNote = bratania.android.codec.Ciphers.decrypt(key, key, bratania.android.codec.Base36.fromBase36(encryptedNote), null);
                result = new String(decryptedNote);
            }
            return result;
        }

    }//class PrivateNoteContract

}
