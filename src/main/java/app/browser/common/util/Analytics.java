/*
 * Starts the browser's Shell activity to view a URL, passing a mode extra that picks the tab.
 * open() takes the policy URL from FileRepositoryProvider's settings and sends it down the same
 * openUrl path, and logChange only writes a debug line.
 */
package app.browser.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.browser.inject.FileRepositoryProvider;
import common.log.Logger;
import mark.via.Shell;

/** Opens pages in the browser and notes setting changes. */
public final class Analytics {

    private Analytics() {
    }

    /** Loads the URL in the browser's main screen. */
    public static void openUrl(Context context, String url) {
        openUrl(context, url, 0);
    }

    /** Opens the URL in the browser: mode 0 in the current tab, 1 a new tab, 2 a background tab. */
    public static void openUrl(Context context, String url, int mode) {
        // The explicit component sends the URL straight to Shell rather than to whichever app
        // handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, Shell.class);
        intent.putExtra("mode", mode);
        // CLEAR_TOP with SINGLE_TOP makes a running Shell on top receive the intent, instead of a
        // new Shell being stacked on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            // A context that is not an activity, such as the application, can only start an
            // activity in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the page that says what usage statistics are collected: the server's policy page. */
    public static void open(Context context) {
        openUrl(context, FileRepositoryProvider.getSettings().getServer().getPolicyUrl());
    }

    /** Notes in the log that a site setting was changed. */
    public static void logChange() {
        Logger.debug("site settings changed");
    }
}
