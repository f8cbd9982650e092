package bratania.android.lockpattern;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of the lock pattern library, kept in its own shared preferences.
 */
public final class LpSettings {

    /**
     * Name of the shared preferences file.
     */
    private static final String PREFERENCES_NAME = LpSettings.class.getName();

    private LpSettings() {
    }// LpSettings()

    /**
     * Every setting lives in one private file named after this class, so these keys cannot clash
     * with keys in the app's default preferences.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }// getPreferences()

    /**
     * The stored pattern.
     */
    public static final class Security {

        private static final String KEY_PATTERN = "security.pattern";

        private Security() {
        }// Security()

        /**
         * Gets the stored pattern, as the {@link Encrypter} gave it.
         *
         * @param context the context.
         * @return the stored pattern, or {@code null} if there is none.
         */
        public static char[] getPattern(Context context) {
            // A missing key gives null, which callers read as "no pattern stored".
            final String pattern = getPreferences(context).getString(KEY_PATTERN, null);
            return pattern != null ? pattern.toCharArray() : null;
        }// getPattern()

        /**
         * Stores a pattern.
         *
         * @param context the context.
         * @param pattern the pattern, as the {@link Encrypter} gave it, or {@code null} to clear
         *                the stored one.
         */
        public static void setPattern(Context context, char[] pattern) {
            // A null pattern removes the key instead of storing something empty, so getPattern
            // gives null again afterwards.
            if (pattern != null)
                getPreferences(context).edit().putString(KEY_PATTERN, new String(pattern)).apply();
            else
                getPreferences(context).edit().remove(KEY_PATTERN).apply();
        }// setPattern()

    }// Security

    /**
     * How the lock pattern is shown.
     */
    public static final class Display {

        private static final String KEY_HIDE_PATTERN_LINES = "display.hide_pattern_lines";

        private Display() {
        }// Display()

        /**
         * @param context the context.
         * @return {@code true} if the lines of a drawn pattern are hidden.
         */
        public static boolean isPatternLinesHidden(Context context) {
            // Lines are shown until something sets this to true.
            return getPreferences(context).getBoolean(KEY_HIDE_PATTERN_LINES, false);
        }// isPatternLinesHidden()

        /**
         * Hides or shows the lines of a drawn pattern.
         *
         * @param context the context.
         * @param hidden  {@code true} to hide them.
         */
        public static void setPatternLinesHidden(Context context, boolean hidden) {
            getPreferences(context).edit().putBoolean(KEY_HIDE_PATTERN_LINES, hidden).apply();
        }// setPatternLinesHidden()

    }// Display

}// LpSettings
