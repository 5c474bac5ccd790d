/*
 * Decides whether a URL is one of the browser's own pages: null, empty and about: addresses always
 * are, and a file URL is when its path lies under the app's private data directory.
 */
package app.core.data.pages;

import android.content.Context;
import android.net.Uri;

import app.url.UrlTools;

/** The browser's own pages: no page, its about: pages and the files in its data folder. */
public final class LocalPages {

    private LocalPages() {
    }

    public static boolean isLocalPage(Context context, String url) {
        if (url == null || url.isEmpty() || UrlTools.instance.isAboutUrl(url)) {
            return true;
        }
        String path = UrlTools.instance.isFileUrl(url) ? Uri.parse(url).getPath() : null;
        // This is a plain text prefix test on the path, and a URL that is not a file URL gets a
        // null path, so it is never local here.
        return path != null && path.startsWith(context.getApplicationInfo().dataDir);
    }
}
