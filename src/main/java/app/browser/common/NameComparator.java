/*
 * Sorts strings case-insensitively, with null ahead of every string.
 */
package app.browser.common;

import java.util.Comparator;

/** Orders names alphabetically, ignoring case; null comes first. */
public class NameComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        if (a == null || b == null) {
            // For example, (null, "a") gives -1, ("a", null) gives 1 and (null, null) gives 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int result = a.compareToIgnoreCase(b);
        // Names equal apart from case fall back to the case-sensitive order, so "Apple" sorts
        // before "apple" ('A' is 65, 'a' is 97) and only equal strings compare as 0.
        return result != 0 ? result : a.compareTo(b);
    }
}
