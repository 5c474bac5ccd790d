/*
 * Works with the filter engine from FileRepositoryProvider along three paths. intercept runs for
 * every request and remembers the page from its main-frame request, so that the page's
 * subresources are judged against it. hideElements injects a style sheet built from the engine's
 * selectors for the host. blockElement stores a new element rule taken from a dialog and then
 * applies the rules again. The page fields are volatile because the web view calls
 * shouldInterceptRequest on a background thread.
 */
package mark.via;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;

import app.browser.data.site.DomainSettings;
import app.browser.data.site.DomainSettingsSnapshot;
import app.browser.inject.FileRepositoryProvider;
import app.core.base.util.ThreadUtils;
import app.ui.dialog.DialogBuilder;
import app.url.UrlTools;
import d.h.c.FilterEngine;
import mark.vib.R;

/**
 * Ad blocking on the main screen's web view: refuses the requests that the filters in use block,
 * hides the elements of their element rules after each page load, and adds the user's own element
 * rules (main menu 23, "Block element"). It acts while ad blocking is on, unless the page's site
 * has its own ad-block setting and that is off.
 */
final class AdBlocker {

    /** Adds a style sheet (the quoted argument) to the page. */
    private static final String HIDE = "(function(){var s=document.createElement('style');"
        + "s.textContent=%s;(document.head||document.documentElement).appendChild(s);})()";

    private final Shell shell;
    /** The site settings of the page the requests are made for (its last main-frame request). */
    private volatile DomainSettingsSnapshot pageSite = new DomainSettings();
    /** The address of that page. */
    private volatile String pageUrl = "";

    AdBlocker(Shell shell) {
        this.shell = shell;
    }

    private static FilterEngine engine() {
        return FileRepositoryProvider.getFilterEngine();
    }

    /** Whether ads are blocked on the site's pages: its own ad-block value, else the global one. */
    private static boolean blocksOn(DomainSettingsSnapshot site) {
        // adBlockOn is given the global switch, so a site without a value of its own follows it.
        return site.adBlockOn(FileRepositoryProvider.getSettings().getSettings().isAdBlockEnabled());
    }

    /** For shouldInterceptRequest: an empty response for a blocked request, else null. */
    WebResourceResponse intercept(WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A main-frame request is never blocked. It only sets the page that later subresource
        // requests are checked against.
        if (request.isForMainFrame()) {
            pageSite = PageSettings.site(url);
            pageUrl = url;
            return null;
        }
        // The engine is asked with the page's address as well as the request's own.
        if (!blocksOn(pageSite) || !engine().isBlocked(url, pageUrl)) {
            return null;
        }
        // An empty body answers the request in place of the network, so the page receives no
        // content for it.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /** Hides the elements that the element rules in use pick on the loaded page. */
    void hideElements(WebView view, String url) {
        String host = UrlTools.instance.getHostname(url);
        // The site settings are read from url itself here. Without a host nothing is done, since
        // selectors are looked up by host.
        if (host.isEmpty() || !blocksOn(PageSettings.site(url))) {
            return;
        }
        StringBuilder css = new StringBuilder();
        for (String selector : engine().getHidingSelectors(host)) {
            // Each selector becomes a rule of its own, so a selector the browser cannot parse
            // drops only its own rule and not the others.
            css.append(selector).append(" {display: none !important}\n");
        }
        if (css.length() > 0) {
            // JSONObject.quote turns the CSS into a quoted, escaped JavaScript string literal,
            // which fills the %s of HIDE.
            view.evaluateJavascript(String.format(HIDE, JSONObject.quote(css.toString())), null);
        }
    }

    /**
     * Asks for the selector of the elements to hide on the current page's site, adds it to the
     * custom filters as "host##selector" and hides them.
     */
    void blockElement() {
        // url is null when no tab is current.
        String url = shell.currentTab < 0 ? null : shell.tabs.get(shell.currentTab);
        String host = UrlTools.instance.getHostname(url);
        if (host.isEmpty()) {
            return;
        }
        DialogBuilder.create(shell).setTitle(R.string.str0020)
            .addEditText(1, "", R.string.block_element_hint, 1)
            .setPositiveButtonWithResult(android.R.string.ok, (view, result) -> {
                String selector = result.edits[0].trim();
                if (!selector.isEmpty()) {
                    // The engine call runs off the UI thread, and the web view may only be used on
                    // the UI thread, which is why hideElements is posted back with runOnUiThread.
                    ThreadUtils.runAsync(() -> {
                        // "host##selector" is the element-hiding form used by common ad-block
                        // filter lists, here bound to the current page's host.
                        engine().addCustomFilter(host + "##" + selector);
                        shell.runOnUiThread(() -> hideElements(shell.webView, url));
                    });
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
