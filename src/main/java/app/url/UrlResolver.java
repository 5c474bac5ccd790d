package app.url;

import java.net.URI;

/** Resolves typed text against the current page and shortens URLs for display. */
public final class UrlResolver {

    public static final UrlResolver instance = new UrlResolver();
    public static final UrlResolver INSTANCE = instance;

    /**
     * Resolves input as a reference relative to base. Without a usable base, or when the input
     * cannot be resolved, the trimmed input comes back unchanged; null input gives "".
     */
    public String resolve(String base, String input) {
        if (input == null) {
            return "";
        }
        String text = input.trim();
        if (base == null || base.length() == 0 || text.length() == 0) {
            return text;
        }
        try {
            return new URI(base).resolve(new URI(text)).toString();
        } catch (Exception e) {
            return text;
        }
    }

    /** The URL without its http(s) scheme, "www." and a lone trailing slash. */
    public String displayUrl(String url) {
        if (url == null) {
            return "";
        }
        String text = url;
        if (UrlTools.instance.isHttpsUrl(text)) {
            text = text.substring(8);
        } else if (UrlTools.instance.isHttpUrl(text)) {
            text = text.substring(7);
        }
        if (text.startsWith("www.")) {
            text = text.substring(4);
        }
        // Only a slash that is the single slash left is removed: "a.com/" becomes "a.com", but
        // "a.com/b/" keeps its slash.
        if (text.endsWith("/") && text.indexOf('/') == text.length() - 1) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
