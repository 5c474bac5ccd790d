/*
 * Normalises a key for comparison: null becomes the empty string, and whitespace is removed from
 * both ends.
 */
package lib.ui.kit.util;

/** Helpers for secret fields such as API keys. */
public final class MaskUtils {

    private MaskUtils() {
    }

    /** The key as the form compares it: trimmed, and "" for none. */
    public static String normalize(String key) {
        return key == null ? "" : key.trim();
    }
}
