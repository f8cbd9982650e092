package bratania.android.lockpattern;

import android.content.Context;

import bratania.android.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * Turns a pattern into the characters that are stored, and back. The app names its
 * implementation in the manifest, in the meta-data {@link Lpa#METADATA_ENCRYPTER_CLASS} of
 * {@link Lpa}; the class needs a public constructor without arguments.
 */
public interface Encrypter {

    /**
     * Encrypts a pattern.
     *
     * @param context the context.
     * @param pattern the pattern's cells, in order.
     * @return the characters to store.
     */
    char[] encrypt(Context context, List<LockPatternView.Cell> pattern);

    /**
     * Decrypts a stored pattern.
     *
     * @param context the context.
     * @param chars   the stored characters, as {@link #encrypt(Context, List)} gave them.
     * @return the pattern's cells, in order.
     */
    List<LockPatternView.Cell> decrypt(Context context, char[] chars);

}// Encrypter
