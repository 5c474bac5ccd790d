/*
 * Looks up a MIME type from the last extension of a file name through Android's MimeTypeMap, with
 * a fallback chosen by the caller.
 */
package lib.core.io.mime;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/** MIME types from file extensions. */
public final class MimeTypes {

    private MimeTypes() {
    }

    /**
     * The MIME type for a file name or a bare extension ("report.pdf" or "pdf"), or the fallback
     * when the extension is unknown.
     */
    public static String getMimeType(String nameOrExtension, String fallback) {
        if (nameOrExtension == null) {
            return fallback;
        }
        // With no dot, lastIndexOf gives -1 and the whole text is taken as the extension;
        // "Report.PDF" gives "pdf" and "a.tar.gz" gives "gz". Locale.ROOT keeps the lower-casing
        // the same in every locale.
        String extension = nameOrExtension.substring(nameOrExtension.lastIndexOf('.') + 1)
                .toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : fallback;
    }
}
