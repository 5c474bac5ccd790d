/*
 * Turns section keys into header labels, treating numbers as epoch milliseconds and comparing
 * local calendar days rather than 24-hour spans.
 */
package app.browser.core.list;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.TimeZone;

/**
 * Names the section of a row from its key: a time in milliseconds becomes its day ("Today",
 * "Yesterday", or the date); any other key is its own label.
 */
public class DateSectionLabeler {

    private final Context context;

    public DateSectionLabeler(Context context) {
        // Holds the application context, so a labeler kept by a list does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public String getLabel(Object key) {
        if (!(key instanceof Number)) {
            return String.valueOf(key);
        }
        long time = ((Number) key).longValue();
        long now = System.currentTimeMillis();
        long days = day(now) - day(time);
        // Today and yesterday get relative names; older times, and future ones (negative days),
        // get the date with its year.
        if (days == 0 || days == 1) {
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, time,
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** The local calendar day of a time, counted from the epoch. */
    private static long day(long time) {
        // Example: at UTC+2, 23:30 UTC is 01:30 local and falls on the next day. floorDiv keeps
        // times before the epoch on the right day.
        return Math.floorDiv(time + TimeZone.getDefault().getOffset(time), DateUtils.DAY_IN_MILLIS);
    }
}
