/*
 * Builds intents for other apps without starting them. One is a mailto compose intent with
 * optional extras. The other is a view intent whose MIME type is guessed from the last path
 * segment, optionally tied to one package.
 */
package app.browser.common.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import lib.core.io.mime.MimeTypes;

/** Intents for other apps. */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** A mail to the address; empty subject, body and cc are left out. */
    public static Intent createEmailIntent(String to, String subject, String body, String cc) {
        // SENDTO with a mailto URI limits the choice to mail apps; the address goes into the URI
        // exactly as given.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (!TextUtils.isEmpty(cc)) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }

    /**
     * Views the URL, typed by its extension when known (so that players match a video link), in
     * the given app or, when packageName is empty, in any app.
     */
    public static Intent createViewIntent(String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        String path = uri.getLastPathSegment();
        // indexOf > 0 needs a dot after the first character, so "clip.mp4" is looked up but
        // ".hidden" and "readme" are not.
        String type = path != null && path.indexOf('.') > 0 ? MimeTypes.getMimeType(path, null) : null;
        if (type != null) {
            intent.setDataAndType(uri, type);
        } else {
            intent.setData(uri);
        }
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        return intent;
    }
}
