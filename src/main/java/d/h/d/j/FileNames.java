/*
 * Derives a download's file name by passing its URL, Content-Disposition header and MIME type
 * straight to Android's URLUtil.guessFileName.
 */
package d.h.d.j;

import android.webkit.URLUtil;

/** File names for downloads. */
public final class FileNames {

    private FileNames() {
    }

    /** The name a download from url gets, from its Content-Disposition, its path or its MIME type. */
    public static String fromUrl(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
