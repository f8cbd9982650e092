package bratania.android.simpleprovider.util;

import android.database.DatabaseUtils;

/**
 * General SQL utilities.
 * 
 */
public final class SqlStrings {

    /**
     * Escapes single quotes.
     * 
     * @param s The string to escape.
     * @return The escaped string.
     * @see DatabaseUtils#sqlEscapeString(String)
     */
    public static String escapeString(final String s) {
        // Wraps the whole value in single quotes and doubles any inner quote, so "it's" becomes
        // 'it''s'; do not add another pair of quotes around the result.
        return DatabaseUtils.sqlEscapeString(s);
    }
}
