/*
 * Two helpers for the ad-block pages: opening a URL in an external viewer, and showing a
 * timestamp.
 */
package i.a.x.h0;

import android.content.Context;

import app.browser.common.util.IntentUtils;
import app.files.common.util.TimeUtils;
import app.offline.base.util.ShareUtils;

/** Small helpers of the ad-block pages. */
public final class CommonUtils {

    private CommonUtils() {
    }

    /** Opens the page in the app that views it. */
    public static void openUrl(Context context, String url) {
        ShareUtils.start(context, IntentUtils.createViewIntent(url, null));
    }

    /** A time in ms as a date and time; a dash for 0, never. */
    public static String formatTime(long time) {
        // Any time of 0 or below, not only 0, shows the dash instead of a formatted date.
        return time > 0 ? TimeUtils.format(time) : "\u2013";
    }
}
