/*
 * Passes a URL to FileIntents.shareText so the user can send it to another app as plain text.
 */
package app.browser.common.util;

import android.content.Context;

import i.a.x.h0.FileIntents;

/** Hands a link to other apps. */
public final class LinkUtils {

    private LinkUtils() {
    }

    /** Offers the url to the apps that take shared text. */
    public static void share(Context context, String url) {
        FileIntents.shareText(context, url);
    }
}
