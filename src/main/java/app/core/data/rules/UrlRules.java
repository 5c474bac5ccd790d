/*
 * Answers whether a page's host falls under one of the user's host rules. The rules text is read
 * again from the shared store on every call, so an edit to the rules applies at once.
 */
package app.core.data.rules;

import app.browser.inject.FileRepositoryProvider;
import app.url.UrlTools;

/**
 * The user's rules of sites the browser keeps to itself, never handing their pages to another
 * app: hosts, one a line, kept in the backup store under {@link #KEY}. A rule covers its host and
 * the host's subdomains.
 */
public class UrlRules {

    public static final String KEY = "url_rules";

    private static final UrlRules instance = new UrlRules();

    public static UrlRules getInstance() {
        return instance;
    }

    /** Whether a rule covers the page's host. */
    public boolean matches(String url) {
        // A page with an empty host matches no rule.
        String host = UrlTools.instance.getHostname(url);
        if (host.isEmpty()) {
            return false;
        }
        for (String rule : FileRepositoryProvider.getPrefsStore().getString(KEY, "").split("\n")) {
            rule = rule.trim();
            // The dot in the suffix test keeps "example.com" from covering "badexample.com" while
            // it still covers "m.example.com". Blank lines and surrounding spaces are ignored, and
            // case never matters.
            if (!rule.isEmpty() && (host.equalsIgnoreCase(rule)
                    || host.toLowerCase().endsWith("." + rule.toLowerCase()))) {
                return true;
            }
        }
        return false;
    }
}
