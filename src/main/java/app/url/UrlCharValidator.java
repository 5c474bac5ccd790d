/*
 * Tests characters and strings against a bit mask of ASCII classes, optionally widened by one
 * extra character or a list of allowed characters. Every method builds on isInClass. Example:
 * UPPER | DIGIT (5) accepts 'Q' and '7' but not 'q'.
 */
package app.url;

/**
 * Character classes of URL text. A class mask combines {@link #UPPER} (A-Z), {@link #LOWER}
 * (a-z), {@link #DIGIT} (0-9) and {@link #HEX} (0-9, a-f, A-F).
 */
public final class UrlCharValidator {

    public static final int UPPER = 1;
    public static final int LOWER = 2;
    public static final int DIGIT = 4;
    public static final int HEX = 8;

    public static final UrlCharValidator INSTANCE = new UrlCharValidator();

    public boolean isInClass(char ch, int mask) {
        // Each class bit is tested on its own, so a mask of 0 accepts nothing. The HEX test also
        // needs ch < 128, because Character.digit accepts non-ASCII digits and full-width letters.
        return ((mask & UPPER) != 0 && ch >= 'A' && ch <= 'Z')
                || ((mask & LOWER) != 0 && ch >= 'a' && ch <= 'z')
                || ((mask & DIGIT) != 0 && ch >= '0' && ch <= '9')
                || ((mask & HEX) != 0 && Character.digit(ch, 16) >= 0 && ch < 128);
    }

    /** Whether ch is in the class, or is extra when extra is given. */
    public boolean isAsciiLetter(char ch, int mask, Character extra) {
        // extra is unboxed for the comparison; a null extra adds nothing.
        return isInClass(ch, mask) || (extra != null && extra == ch);
    }

    /** The Kotlin default-argument form: bit 4 of defaults leaves extra unset. */
    public static boolean isAsciiLetter$default(UrlCharValidator validator, char ch, int mask,
                                                Character extra, int defaults, Object unused) {
        // With bit 4 set in defaults, the passed extra is ignored and treated as absent.
        return validator.isAsciiLetter(ch, mask, (defaults & 4) != 0 ? null : extra);
    }

    /** Whether text is non-empty and every character is in the class (or is extra). */
    public boolean matchesCharClass(String text, int mask, Character extra) {
        // Unlike containsOnly, an empty string fails here.
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isAsciiLetter(text.charAt(i), mask, extra)) {
                return false;
            }
        }
        return true;
    }

    public static boolean matchesCharClass$default(UrlCharValidator validator, String text, int mask,
                                                   Character extra, int defaults, Object unused) {
        return validator.matchesCharClass(text, mask, (defaults & 4) != 0 ? null : extra);
    }

    /** Whether every character of text is in the class or is one of extras. */
    public boolean containsOnly(String text, int mask, char... extras) {
        // An empty string passes, since no character breaks the rule; only null fails.
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!isInClass(ch, mask) && !isOneOf(ch, extras)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first character of text found in chars. Null or empty text, or an empty
     * chars array, gives false.
     */
    public boolean containsAnyOf(String text, char... chars) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (isOneOf(text.charAt(i), chars)) {
                return true;
            }
        }
        return false;
    }

    /** Index of the first space or control character from from on, or -1. */
    public int firstInvalidIndex(String text, int from) {
        if (text == null) {
            return -1;
        }
        // A negative from starts at 0. A from past the end finds nothing and gives -1.
        for (int i = Math.max(from, 0); i < text.length(); i++) {
            char ch = text.charAt(i);
            // Matches every character up to and including space (0 to 32) and DEL (127);
            // characters above 127 pass.
            if (ch <= ' ' || ch == 127) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isOneOf(char ch, char[] chars) {
        for (char c : chars) {
            if (c == ch) {
                return true;
            }
        }
        return false;
    }
}
