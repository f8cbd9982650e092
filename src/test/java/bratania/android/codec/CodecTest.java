/*
 * Checks the cipher and Base36 helpers directly: an encrypt and decrypt round trip with and
 * without a SHA-1 checksum of the plain text, and Base36 round trips of byte arrays whose leading
 * zero or high-bit bytes a numeric conversion could lose.
 */
package bratania.android.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the encrypted notes, media and photos rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
    private static final byte[] IV = "a note's iv".getBytes();

    @Test
    public void encryptThenDecryptGivesTheInputBackAndAWrongChecksumGivesNull() throws Exception {
        final byte[] plain = "secret text".getBytes("UTF-8");
        final byte[] encrypted = Ciphers.encrypt(KEY, IV, plain);
        assertFalse(Arrays.equals(plain, encrypted));

        // SHA-1 of the plain text; decrypt returns the plain bytes when the checksum it is given
        // matches.
        final byte[] sum = MessageDigest.getInstance("SHA-1").digest(plain);
        assertArrayEquals(plain, Ciphers.decrypt(KEY, IV, encrypted, sum));
        // A null checksum skips the check.
        assertArrayEquals(plain, Ciphers.decrypt(KEY, IV, encrypted, null));
        // Twenty bytes, the size of a SHA-1 digest, that differ from the real one: decrypt returns
        // null instead of the text.
        assertNull(Ciphers.decrypt(KEY, IV, encrypted, new byte[20]));
    }

    @Test
    public void base36RoundTripKeepsLeadingZeroAndSignBytes() {
        // Covers a leading byte with the high bit set, leading zero bytes, and 0xff 0x80; each
        // must come back unchanged.
        for (final byte[] data : new byte[][] { { (byte) 0x9c, 1, 0, 127, (byte) 0xff }, { 0, 0, 5 }, { (byte) 0xff, (byte) 0x80 } })
            assertArrayEquals(data, Base36.fromBase36(Base36.toBase36(data)));
        assertArrayEquals(new byte[0], Base36.fromBase36(Base36.toBase36(new byte[0])));
    }
}
