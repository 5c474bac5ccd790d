package app.core.base.util;

/** Forms of texts that editors compare to tell whether something was changed. */
public final class PromptKeyUtils {

    private PromptKeyUtils() {
    }

    /** The text without surrounding white space; "" for null. */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }

    /** One text for several fields, to compare; "" when every field is empty (or null). */
    public static String joinFields(String... fields) {
        StringBuilder key = new StringBuilder();
        boolean empty = true;
        for (String field : fields) {
            String text = field == null ? "" : field;
            empty &= text.isEmpty();
            key.append(text).append('\u0001');
        }
        return empty ? "" : key.toString();
    }
}
