/*
 * Classifies a domain label as a top-level name. Any two ASCII letters count as a country code,
 * and longer labels must be in the fixed generic set or start with "xn--". Matching is
 * case-insensitive through a root-locale lowercase.
 */
package app.url;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Knows the top-level domain names: every two-letter country code and the common generic ones.
 */
public final class ReservedNameChecker {

    public static final ReservedNameChecker instance = new ReservedNameChecker();

    private static final Set<String> GENERIC = new HashSet<>(Arrays.asList(
            "com", "net", "org", "edu", "gov", "mil", "int", "arpa", "info", "biz", "name", "pro",
            "aero", "asia", "cat", "coop", "jobs", "mobi", "museum", "post", "tel", "travel", "xxx",
            "app", "dev", "page", "blog", "cloud", "online", "site", "shop", "store", "tech", "top",
            "xyz", "club", "vip", "work", "live", "news", "link", "wiki", "art", "design", "email",
            "games", "icu", "ltd", "media", "network", "one", "run", "space", "studio", "team",
            "today", "website", "world", "zone", "fun", "ink", "moe", "win", "life", "group",
            "local", "localhost", "test", "example", "invalid", "onion"));

    /** Whether label is a top-level domain name. */
    public boolean isReserved(String label) {
        // Null, empty and one-character labels are never top-level names.
        if (label == null || label.length() < 2) {
            return false;
        }
        String lower = label.toLowerCase(Locale.ROOT);
        if (lower.length() == 2) {
            // Any pair of ASCII letters passes, for example "zz", whether or not that code is
            // assigned. Digits and non-ASCII letters fail.
            return Character.isLetter(lower.charAt(0)) && lower.charAt(0) < 128
                    && Character.isLetter(lower.charAt(1)) && lower.charAt(1) < 128;
        }
        // Internationalised TLDs in their ASCII form.
        return GENERIC.contains(lower) || lower.startsWith("xn--");
    }

    /** A non-negative hash of name, stable across runs. */
    public int hashName(String name) {
        // Clearing the sign bit maps negative hash codes into 0..Integer.MAX_VALUE. The language
        // defines String.hashCode, so the value is the same on every run. A null name throws
        // NullPointerException.
        return name.hashCode() & Integer.MAX_VALUE;
    }
}
