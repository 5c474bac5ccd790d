/*
 * Asks the media scanner to index a saved file, but only when its uri has the file scheme; content
 * uris and any other scheme are left alone.
 */
package app.browser.files;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/** Tells the system about files the app has saved, so that galleries and file apps list them. */
public final class SavedFiles {

    private SavedFiles() {
    }

    /** A file written directly to a folder is scanned; the media store knows its own entries. */
    public static void notifySaved(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // Scans the uri's path with no mime type and no completion callback, so nothing is
            // reported back.
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
        }
    }
}
