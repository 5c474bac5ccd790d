/*
 * Holds one process-wide instance, reached through getInstance, that owns a single UrlPolicy.
 */
package app.core.browser;

import app.url.UrlTools;

/** Parts the browser's screens share; its URL policy says which pages another app may open. */
public class BrowserComponents {

    private static final BrowserComponents instance = new BrowserComponents();

    private final UrlPolicy urlPolicy = new UrlPolicy();

    public static BrowserComponents getInstance() {
        return instance;
    }

    public UrlPolicy getUrlPolicy() {
        return urlPolicy;
    }

    /**
     * Apps claim web links by their domain, so only a web page on a named host (not an IP address
     * and not localhost) may be handed to one.
     */
    public static class UrlPolicy {

        public boolean isAllowed(String url) {
            UrlTools tools = UrlTools.instance;
            String host = tools.getHostname(url);
            return tools.isHttpOrHttps(url) && !host.isEmpty()
                    && !tools.isIpAddress(host) && !host.equalsIgnoreCase("localhost");
        }
    }
}
