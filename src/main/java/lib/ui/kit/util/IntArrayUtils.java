/*
 * Turns a collection of boxed integers into an int array in the collection's iteration order, and
 * searches an int array one element at a time.
 */
package lib.ui.kit.util;

import java.util.Collection;

/** int[] helpers. */
public final class IntArrayUtils {

    private IntArrayUtils() {
    }

    public static int[] toIntArray(Collection<Integer> values) {
        // Sized from size(), so an empty collection gives an empty array.
        int[] result = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            result[i++] = value;
        }
        return result;
    }

    /** False for a null array. */
    public static boolean contains(int[] values, int value) {
        if (values == null) {
            return false;
        }
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
