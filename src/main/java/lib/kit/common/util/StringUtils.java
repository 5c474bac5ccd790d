/*
 * Static string helpers that treat null input as empty text or pass it through.
 */
package lib.kit.common.util;

/** Null-safe string helpers. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    /** The text, or the fallback when the text is null or empty. */
    public static String orDefault(String text, String fallback) {
        return isEmpty(text) ? fallback : text;
    }

    /** The first maxLength characters of the text; null stays null. */
    public static String truncate(CharSequence text, int maxLength) {
        if (text == null) {
            return null;
        }
        String value = text.toString();
        // Text that is already short enough comes back unchanged, as a String.
        if (value.length() <= maxLength) {
            return value;
        }
        // Cutting at maxLength could split a surrogate pair. For example, "ab" followed by an
        // emoji stored as two chars, with maxLength 3, would end on the high surrogate, so end
        // drops to 2 and "ab" is returned, one char shorter than asked.
        int end = maxLength;
        // A surrogate pair is kept whole.
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(0, end);
    }

    /** The text with line breaks, tabs and other control characters turned into spaces; null gives "". */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F. Each such char becomes
            // one space, so the length stays the same: "a\tb\n" gives "a b ".
            builder.append(Character.isISOControl(c) ? ' ' : c);
        }
        return builder.toString();
    }
}
