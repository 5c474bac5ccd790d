package app.core.base.util;

/** Forms of texts that editors compare to tell whether something was changed. */
public final class PromptKeyUtils {

    private PromptKeyUtils() {
    }

    /** The text without surrounding white space; "" for null. */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }
}
