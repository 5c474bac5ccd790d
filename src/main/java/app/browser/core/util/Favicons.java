/*
 * Stores and looks up site icons as PNG files named after the URL's host, in a favicons folder of
 * the cache directory. save and getUri both go through the private file helper, so one URL always
 * maps to the same path. A URL without a host gets no file, so saving it does nothing and looking
 * it up returns null.
 */
package app.browser.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.url.UrlTools;
import common.log.Logger;

/** The sites' icons, kept as PNG files in the app's cache, one per host. */
public final class Favicons {

    private Favicons() {
    }

    /** Keeps the icon the web view received for the page's site. */
    public static void save(Context context, String url, Bitmap icon) {
        File file = file(context, url);
        if (file == null || icon == null) {
            return;
        }
        // The folder may be missing, even after earlier saves, since the cache can be emptied; a
        // failure here is not checked and surfaces as the IOException below.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.warn(e);
        }
    }

    /** The icon of the page's site, or null when none was kept. */
    public static Uri getUri(Context context, String url) {
        File file = file(context, url);
        // isFile keeps a missing path or a directory from being handed out as an icon.
        return file != null && file.isFile() ? Uri.fromFile(file) : null;
    }

    private static File file(Context context, String url) {
        String host = UrlTools.instance.getHostname(url);
        return host == null || host.isEmpty() ? null
            : new File(new File(context.getCacheDir(), "favicons"), host + ".png");
    }
}
