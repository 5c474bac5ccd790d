/*
 * Reads theme attributes, fixed colours and string-array entries from a context. It also checks
 * arrays of field values, both for their length and for a blank entry at a given position. Colours
 * come back as packed ARGB ints, ready to pass to calls such as setTextColor.
 */
package lib.ui.kit.util;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import mark.vib.R;

/**
 * Colours of the current theme, labels from string arrays, and checks on the text fields a
 * dialog returns.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The colour a theme attribute (R.attr) gives in the context's theme, or 0 if unset. */
    public static int resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another one ends at its
        // final value. A false result means the theme does not define it.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A value that refers to a colour resource has resourceId set and is read through
        // ContextCompat. A literal colour is held in data, with resourceId 0.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /** Colour of titles and main text. */
    public static int getTitleColor(Context context) {
        return resolve(context, R.attr.attr0026);
    }

    /** Accent colour of controls (cursor, selection, links). */
    public static int getAccentColor(Context context) {
        return ContextCompat.getColor(context, R.color.color0006);
    }

    public static int getLinkColor(Context context) {
        return getAccentColor(context);
    }

    /** The entry of a string array at the index, or "" when the index is outside it. */
    public static String getArrayItem(Context context, int arrayRes, int index) {
        String[] items = context.getResources().getStringArray(arrayRes);
        return index >= 0 && index < items.length ? items[index] : "";
    }

    /** True when the array is missing or has fewer than count entries. */
    public static boolean isShorterThan(String[] values, int count) {
        return values == null || values.length < count;
    }

    /** True when the array has fewer than count entries or its entry number count is blank. */
    public static boolean isEmptyAt(String[] values, int count) {
        // count < 1 is tested before the index is read, so count 0 never reads values[-1]. For
        // example, count 2 with {"a", " "} gives true, because values[1] is empty once trimmed.
        return isShorterThan(values, count) || count < 1 || values[count - 1] == null
            || values[count - 1].trim().isEmpty();
    }
}
