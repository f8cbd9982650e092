package app.utils;

import android.text.format.DateUtils;

import java.text.DateFormat;

/**
 * Formatter for date/time.
 */
public final class DateFormatter {

    /**
     * Formats {@code time} using {@link #formatAt(long, long)}.
     *
     * @param time time in milliseconds.
     * @return the result.
     */
    public static CharSequence formatNow(long time) {
        // The output is measured against the current clock, so the same time shows as a time today
        // and as a date once the day has changed.
        return formatAt(time, System.currentTimeMillis());
    }// formatNow()

    /**
     * Shortcut of {@link #formatSameDayTime(long, long, boolean)} with {@link
     * java.text.DateFormat#MEDIUM}.
     */
    public static CharSequence formatAt(long when, long now) {
        return formatSameDayTime(when, now, false);
    }// formatAt()

    /** The same of {@link DateUtils#formatSameDayTime(long, long, int, int)}. */
    public static CharSequence formatSameDayTime(long when, long now, boolean fullStyle) {
        // With fullStyle both parts are FULL. Otherwise the date is MEDIUM and the time SHORT, and
        // DateUtils shows only the time when both instants fall on the same day.
        int dateStyle = fullStyle ? DateFormat.FULL : DateFormat.MEDIUM;
        int timeStyle = fullStyle ? DateFormat.FULL : DateFormat.SHORT;
        return DateUtils.formatSameDayTime(when, now, dateStyle, timeStyle);
    }// formatSameDayTime()

}
