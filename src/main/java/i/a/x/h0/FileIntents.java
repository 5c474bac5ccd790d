/*
 * Builds view and share intents for downloads and documents, using the wildcard MIME type when
 * none is known.
 */
package i.a.x.h0;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.browser.inject.FileRepositoryProvider;
import app.main.common.util.DocumentFiles;
import app.offline.base.util.ShareUtils;
import d.h.d.e.e.FileEntry;

/** Intents for downloaded files. */
public final class FileIntents {

    private FileIntents() {
    }

    /** Opens the download in the app that shows its type. */
    public static Intent createIntent(FileEntry entry) {
        String mimeType = entry.getMimeType() != null ? entry.getMimeType() : "*/*";
        // The context comes from FileRepositoryProvider rather than from the caller.
        return ShareUtils.viewIntent(FileRepositoryProvider.getContext(), entry.getUri(), mimeType);
    }

    /** Shares the readable document with an app the user picks; false when it can't be shared. */
    public static boolean shareDocument(Context context, Uri uri, String mimeType) {
        // Sharing is tried only when the document can be read. Otherwise the && short-circuits and
        // the method returns false.
        return DocumentFiles.canRead(context, uri)
            && ShareUtils.share(context, uri, mimeType != null ? mimeType : "*/*");
    }

    /** Shares the text (e.g. a download's link) with an app the user picks. */
    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title leaves the system's default title in place.
        ShareUtils.start(context, Intent.createChooser(send, null));
    }
}
