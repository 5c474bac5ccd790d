package app.browser.core.util;

import android.content.Context;
import android.content.Intent;

/** Hands a URL to other apps. */
public final class UrlActions {

    private UrlActions() {
    }

    /** Offers the URL to the apps that take shared text, through the system's chooser. */
    public static void share(Context context, String url) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url);
        Intent chooser = Intent.createChooser(send, null);
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
