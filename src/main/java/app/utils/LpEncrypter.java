package app.utils;

import android.content.Context;

import bratania.android.lockpattern.widget.LockPatternView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Encrypter for {@link LockPatternView}.
 */
public class LpEncrypter implements bratania.android.lockpattern.b.b {

    /**
     * Key material used to encrypt and decrypt stored patterns.
     */
    private static final byte[] KEY = "00000000-0000-0000-0000-000000000000".getBytes();

    @Override
    public List<LockPatternView.a> decrypt(final Context context, final char[] chars) {
        final String[] temp = new String(
                bratania.android.b.b.a(KEY, KEY, bratania.android.b.a.a(new String(chars)), null)
        ).split(Pattern.quote(Character.toString('.')));

        final List<LockPatternView.a> result = new ArrayList<>();
        for (final String element : temp)
            result.add(LockPatternView.a.a(Integer.parseInt(element)));
        return result;
    }

    @Override
    public char[] encrypt(final Context context, final List<LockPatternView.a> pattern) {
        final StringBuilder buffer = new StringBuilder();

        for (final LockPatternView.a cell : pattern) {
            if (buffer.length() > 0) buffer.append('.');
            buffer.append(Integer.toString(cell.a()));
        }

        return bratania.android.b.a.a(bratania.android.b.b.a(KEY, KEY, buffer.toString().getBytes())).toCharArray();
    }
}
