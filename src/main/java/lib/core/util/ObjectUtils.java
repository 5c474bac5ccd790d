/*
 * Null-safe equality of two objects; for a non-null a, the result is whatever a.equals(b) returns.
 */
package lib.core.util;

/** Object helpers. */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True when both are null or a equals b. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
