package bratania.android.simpleprovider.util;

/**
 * General utilities that manipulate {@link String}s.
 * 
 */
public final class Strings {

    /**
     * Converts the given objects into strings and join them.
     * 
     * <p>
     * This method acts as the same as {@link #join(CharSequence, Object...)}, with the difference is it takes the
     * separator as a character.
     * </p>
     * 
     * @param separator The separator.
     * @param objects The objects.
     * @return The joined string.
     */
    public static String join(final char separator, final Object... objects) {
        // For example, join('.', "a", "b") gives "a.b".
        return join(Character.toString(separator), objects);
    }

    /**
     * Converts the given objects into strings and join them with delimiter {@code " "}.
     * 
     * @param objects The objects.
     * @return The joined string.
     */
    public static String join(final Object... objects) {
        // For example, join("x", "<=", 5) gives "x <= 5"; the SQL fragments in the cleaner service
        // are built this way.
        return join(" ", objects);
    }

    /**
     * Converts the given objects into strings and join them.
     * 
     * @param separator The separator.
     * @param objects The objects.
     * @return The joined string.
     */
    public static String join(final CharSequence separator, final Object... objects) {
        // A null element appends the text "null" because StringBuilder does so; an empty array
        // gives "". A null array throws NullPointerException.
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            // The separator goes only between elements, never before the first or after the last.
            if (i > 0)
                result.append(separator);
            result.append(objects[i]);
        }

        return result.toString();
    }

    /**
     * Calls {@code toString()} on the given character sequence, or returns {@code null} if the given object is
     * {@code null}.
     * 
     * <b>Note:</b> This method does not trim input string, see {@link #toStringOrNull(CharSequence, boolean)}.
     * 
     * @param charSequence The character sequence.
     * @return Result of {@code toString()} call, or return {@code null} if the given object is {@code null}.
     * @see #toStringOrNull(CharSequence, boolean).
     */
    public static String toStringOrNull(final CharSequence charSequence) {
        // Passing false keeps leading and trailing whitespace.
        return toStringOrNull(charSequence, false);
    }

    /**
     * Calls {@link String#trim()} on the given character sequence, or returns {@code null} if the given object is
     * {@code null}.
     * 
     * @param charSequence The character sequence.
     * @param trimInput {@code true} to trim the string.
     * @return Result of {@link String#trim()} call, or return {@code null} if the given object is {@code null}.
     * @see #toStringOrNull(CharSequence).
     */
    public static String toStringOrNull(final CharSequence charSequence, final boolean trimInput) {
        // Null in gives null out; trimming is applied only to a non-null string.
        String result = charSequence == null ? null : charSequence.toString();
        if (trimInput && result != null)
            result = result.trim();

        return result;
    }
}
