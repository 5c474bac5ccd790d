/*
 * Turns an editor's field values into one comparison string: normalize evens out line ends and
 * outer space, and buildKey joins the fields so their boundaries cannot be confused.
 */
package app.core.base.util;

/**
 * Builds the key an editor compares to tell whether its fields changed since they were loaded.
 */
public final class PromptKeyUtils {

    private PromptKeyUtils() {
    }

    /** The text with line ends unified and outer white space dropped; null gives "". */
    public static String normalize(String text) {
        return text == null ? "" : text.replace("\r\n", "\n").trim();
    }

    /**
     * The fields joined, each with its length before it so that no two field lists give the same
     * key; "" when every field is empty.
     */
    public static String buildKey(String... parts) {
        StringBuilder key = new StringBuilder();
        boolean empty = true;
        for (String part : parts) {
            String text = part == null ? "" : part;
            // Stays true only while every field so far is empty; one non-empty field makes the
            // whole key non-empty.
            empty &= text.isEmpty();
            // For example "ab" and "c" give "2:ab1:c", while "a" and "bc" give "1:a2:bc", so
            // moving text between fields changes the key.
            key.append(text.length()).append(':').append(text);
        }
        return empty ? "" : key.toString();
    }
}
