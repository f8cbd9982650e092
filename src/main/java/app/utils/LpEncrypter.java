/*
 * Turns a lock pattern into a storable char array and back: encrypt joins the cell ids with dots,
 * ciphers the bytes with KEY and writes them in base 36, and decrypt undoes each step in reverse
 * order, so the two methods must stay matched.
 */
package app.utils;

import android.content.Context;

import bratania.android.lockpattern.widget.LockPatternView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Encrypter for {@link LockPatternView}.
 */
public class LpEncrypter implements bratania.android.lockpattern.Encrypter {

    /**
     * Key material used to encrypt and decrypt stored patterns.
     */
    private static final byte[] KEY = "00000000-0000-0000-0000-000000000000".getBytes();

    @Override
    public List<LockPatternView.Cell> decrypt(final Context context, final char[] chars) {
        // The dot is quoted because split takes a regex, where a bare dot would match every
        // character.
        final String[] temp = new String(
                bratania.android.codec.Ciphers.decrypt(KEY, KEY, bratania.android.codec.Base36.fromBase36(new String(chars)), null)
        ).split(Pattern.quote(Character.toString('.')));

        final List<LockPatternView.Cell> result = new ArrayList<>();
        for (final String element : temp)
            result.add(LockPatternView.Cell.of(Integer.parseInt(element)));
        return result;
    }

    @Override
    public char[] encrypt(final Context context, final List<LockPatternView.Cell> pattern) {
        final StringBuilder buffer = new StringBuilder();

        for (final LockPatternView.Cell cell : pattern) {
            // The dot goes only between ids, so cells 0, 4 and 8 give "0.4.8", with no empty piece
            // for parseInt on the way back.
            if (buffer.length() > 0) buffer.append('.');
            buffer.append(Integer.toString(cell.getId()));
        }

        return bratania.android.codec.Base36.toBase36(bratania.android.codec.Ciphers.encrypt(KEY, KEY, buffer.toString().getBytes())).toCharArray();
    }
}
