/*
 * Converts between the newline-joined pattern text that site rules store and a list of single
 * patterns. Decoding and then encoding gives the same list back, as long as no entry is empty or
 * spans lines.
 */
package lib.core.data.rule;

import java.util.ArrayList;
import java.util.List;

/** Lists of URL patterns as a site rule stores them: one pattern a line. */
public final class RuleCodec {

    private RuleCodec() {
    }

    /**
     * The allowed patterns as a new modifiable list. The denied ones stay apart in their own
     * string, so that writing the list back as the allowed patterns loses none of them.
     */
    public static List<String> decodeRules(String allowed, String denied) {
        List<String> rules = new ArrayList<>();
        if (allowed != null) {
            for (String rule : allowed.split("\n")) {
                // Empty lines are dropped, so "a\n\nb\n" decodes to [a, b] and blank text decodes
                // to an empty list.
                if (!rule.isEmpty()) {
                    rules.add(rule);
                }
            }
        }
        return rules;
    }

    public static String encodeRules(List<String> rules) {
        return String.join("\n", rules);
    }
}
