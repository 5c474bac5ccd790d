/*
 * Handles a choice in the browser's history popup: it closes the popup, then moves the Shell's web
 * view by the chosen number of steps.
 */
package app.browser.share;

import android.webkit.WebView;

import app.browser.core.ChoicePopup;
import mark.via.Shell;

/** Carries out what the user picks in the browser's popups. */
public final class BrowserController {

    private BrowserController() {
    }

    /**
     * A page picked in the history popup of the browser: the web view goes there. The id is the
     * number of steps from the current page, negative for pages before it.
     */
    public static void onIdSelected(ChoicePopup popup, Integer steps) {
        popup.dismiss();
        // Only a popup shown in a Shell reaches a web view; otherwise, or when the web view is
        // null, the popup just closes.
        if (popup.getContext() instanceof Shell) {
            WebView webView = ((Shell) popup.getContext()).webView;
            if (webView != null) {
                webView.goBackOrForward(steps);
            }
        }
    }
}
