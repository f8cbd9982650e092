package bratania.android.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and AES/CFB8 helpers; checked crypto exceptions are rethrown as RuntimeException.
 */
public final class Ciphers {
    /**
     * Build date: <i><b>{@code 2016/12/23}</i></b>.
     */
    public static final Calendar BUILD_DATE = new GregorianCalendar(2016, 11, 23);

    /**
     * Hashes {@code input} multiple rounds with the given algorithm, and returns
     * either the digested bytes or the result as a zero-padded hex string.
     *
     * @param noRounds the number of rounds for hashing.
     * @param getHex   {@code true} to return a hex string, {@code false} to return the bytes.
     */
    public final static Object digest(@NonNull String algorithm, byte[] input,
                                      int noRounds,
                                      boolean getHex) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance(algorithm);

        byte[] res = input;
        // Each round hashes the previous round's output; digest() resets the digester, so rounds
        // do not accumulate. With noRounds 0 the input is returned unchanged.
        for (int i = 0; i < noRounds; i++) {
            digester.update(res);
            res = digester.digest();
        }

        // Width is twice the digest length so leading zeros are kept; SHA-256 gives 32 bytes,
        // hence a 64-character hex string.
        return getHex ? String.format("%0" + (digester.getDigestLength() * 2) + "x", new BigInteger(1, res)) //$NON-NLS-1$	//$NON-NLS-2$
                : res;
    }//digest()

    /**
     * Creates new AES {@link Cipher} by the required {@code opmode}.
     *
     * @param opmode {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}.
     * @param key    the key for the cipher.<br>
     *               <br>
     *               <code><font color="orange">&lowast;</font> Note:</code> If length of
     *               {@code key} is NOT equal to 32, this method will hash {@code key} with
     *               SHA-256 and pass digested bytes to creating new secret key.
     * @param iv     the IV for the cipher.<br>
     *               <br>
     *               <code><font color="orange">&lowast;</font> Note:</code> The length of
     *               {@code iv} must be 16. That is the length of blocks of AES Cipher.
     *               If the length of {@code iv} is not 16, this method will hash it with MD5
     *               and use the digested bytes.
     * @return new {@link Cipher}. Never return {@code null}.
     */
    @NonNull
    public static final Cipher newAesCipher(int opmode,
                                            @NonNull byte[] key,
                                            @NonNull byte[] iv) {
        Cipher res;
        try {
            // CFB8 is a stream mode, so ciphertext length equals plaintext length and no padding
            // is needed.
            res = Cipher.getInstance("AES/CFB8/NoPadding"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);// should not happen
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);// should not happen
        }

        SecretKeySpec aesKey;
        try {
            // A 32-byte key is used as-is; any other length is hashed with SHA-256, which always
            // yields 32 bytes, so AES-256 is always used.
            aesKey = new SecretKeySpec(key.length == 32 ? key : digest("SHA-256", key), "AES");//$NON-NLS-1$ //$NON-NLS-2$
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);// should not happen
        }

        try {
            // An IV that is not 16 bytes is hashed with MD5, whose 16-byte output matches the AES
            // block size.
            res.init(opmode, aesKey, new IvParameterSpec(iv.length == 16 ? iv : digest("MD5", iv)));//$NON-NLS-1$
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);// should not happen
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);// should not happen
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);// should not happen
        }//catch

        return res;
    }//newAesCipher()

    /**
     * Hashes {@code input} once with algorithm, and returns the digested byte
     * array.
     *
     * @see #digest(String, byte[], int)
     */
    public final static byte[] digest(@NonNull String algorithm, byte[] input)
            throws NoSuchAlgorithmException {
        return digest(algorithm, input, 1);
    }//digest()

    /**
     * Hashes {@code input} multiple rounds with the given algorithm.
     *
     * @param noRounds the number of rounds for hashing.
     * @return new bytes array that digested.
     */
    public final static byte[] digest(@NonNull String algorithm,
                                      byte[] input,
                                      int noRounds)
            throws NoSuchAlgorithmException {
        return (byte[]) digest(algorithm, input, noRounds, false);
    }//digest()

    /**
     * AES / CFB8 / NoPadding.
     *
     * @param key  the key .
     * @param iv   the IV .
     * @param data the bytes that need to encrypt .
     * @return new bytes encrypted .
     */
    public final static byte[] encrypt(@NonNull byte[] key,
                                       @NonNull byte[] iv,
                                       @NonNull byte[] data) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                // Closing the cipher stream flushes the cipher's final output and also closes the
                // wrapped byte stream.
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream /*so it'll be auto-closed*/,
                        newAesCipher(Cipher.ENCRYPT_MODE, key, iv));
                try {
                    cipherOutputStream.write(data);
                } finally {
                    cipherOutputStream.close();
                }//finally
            } finally {
                outputStream.close();
            }//finally
            // Read only after both streams are closed so the finished output is complete.
            return outputStream.toByteArray();
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }//catch
    }//encrypt()

    /**
     * AES / CFB8 / NoPadding.
     *
     * @param key      the key .
     * @param iv       the IV .
     * @param data     the bytes that need to decrypt .
     * @param checkSum the optional SHA-1 checksum of the decrypted bytes. In case this was
     *                 specified, only decrypted when the specified checksum is correct .
     * @return new bytes decrypted, or {@code null} if the checksum does not match. If
     * {@code checkSum} is {@code null}, the validity is not checked.
     */
    public final static byte[] decrypt(@NonNull byte[] key,
                                       @NonNull byte[] iv,
                                       @NonNull byte[] data,
                                       @Nullable byte[] checkSum) {
        byte[] res;
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(data),
                newAesCipher(Cipher.DECRYPT_MODE, key, iv));

        try {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    MessageDigest sha = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
                    byte[] buff = new byte[8192];
                    // read returns -1 at end, ending the loop; every chunk is written and hashed
                    // together so the checksum covers exactly the plaintext.
                    for (int i = cipherInputStream.read(buff); i >= 0; i = cipherInputStream.read(buff)) {
                        outputStream.write(buff, 0, i);
                        sha.update(buff, 0, i);
                    }//for

                    // A wrong key or IV still decrypts without error, so the SHA-1 checksum is the
                    // only way here to detect it; a mismatch returns null instead of throwing.
                    if (checkSum != null && !Arrays.equals(sha.digest(), checkSum))
                        res = null;
                    else
                        res = outputStream.toByteArray();
                } finally {
                    outputStream.close();
                }//finally
            } finally {
                cipherInputStream.close();
            }//finally
        } catch (IOException e) {
            throw new RuntimeException(e);// is not likely to happen
        } //catch
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);// should not happen
        }//catch
        return res;
    }//decrypt()
}
