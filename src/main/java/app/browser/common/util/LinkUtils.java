package app.browser.common.util;

import android.content.Context;
import android.content.Intent;

/** Hands a link to other apps. */
public final class LinkUtils {

    private LinkUtils() {
    }

    /** Offers the url to the apps that take shared text. */
    public static void share(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
