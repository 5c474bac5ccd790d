/*
 * Formats times two ways: a fixed-pattern stamp for file names and a locale-dependent short date
 * and time for display.
 */
package app.files.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Time texts: stamps for file names and times for display. */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** The current time as a file-name stamp, e.g. "20240131_235959". */
    public static String now() {
        // Locale.US keeps the digits ASCII in any user locale, and a new formatter per call avoids
        // sharing a SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** A time in milliseconds as a short date and time in the user's locale. */
    public static String format(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }
}
