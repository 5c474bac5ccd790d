/*
 * Reduces typed or stored site text to the bare, lower-case ASCII host used as the per-site key,
 * and turns stored keys back into names for display.
 */
package app.browser.data.site;

import android.net.Uri;

import java.net.IDN;
import java.util.Locale;

/** Site names as the per-site settings store them. */
public final class HostUtils {

    private HostUtils() {
    }

    /**
     * The host of typed text ("https://Example.com:8080/a" and "example.com/a" both give
     * "example.com"), in lower case and ASCII form; "" for blank text.
     */
    public static String normalize(String text) {
        String host = text == null ? "" : text.trim();
        if (host.isEmpty()) {
            return "";
        }
        if (!host.contains("://")) {
            host = "http://" + host;
        }
        host = Uri.parse(host).getHost();
        if (host == null) {
            return "";
        }
        try {
            // Turns an international name into its ASCII xn-- form, so typed Unicode and stored
            // ASCII names become the same key.
            host = IDN.toASCII(host);
        } catch (IllegalArgumentException e) {
            // Kept as typed when it is not a valid international name.
        }
        // Locale.ROOT keeps the lower-casing the same whatever the device's language.
        return host.toLowerCase(Locale.ROOT);
    }

    /** The site name as it is shown, international names in their own script. */
    public static String displayName(String domain) {
        return IDN.toUnicode(domain);
    }
}
