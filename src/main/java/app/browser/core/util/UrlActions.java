/*
 * A stateless static helper that hands a URL as plain text to the shared sharing helper.
 */
package app.browser.core.util;

import android.content.Context;

import i.a.x.h0.FileIntents;

/** Hands a URL to other apps. */
public final class UrlActions {

    private UrlActions() {
    }

    /** Offers the URL to the apps that take shared text, through the system's chooser. */
    public static void share(Context context, String url) {
        FileIntents.shareText(context, url);
    }
}
