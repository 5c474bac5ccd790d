package app.core.base.util;

/** Text keys compared between an editor's start and its result. */
public final class PromptKeyUtils {

    private PromptKeyUtils() {
    }

    /** The text with line ends unified and outer white space dropped; null gives "". */
    public static String normalize(String text) {
        return text == null ? "" : text.replace("\r\n", "\n").trim();
    }
}
