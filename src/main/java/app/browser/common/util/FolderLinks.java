/*
 * Builds and parses bookmark-folder links, with the folder id percent-encoded after the fixed
 * prefix so that ids with spaces or reserved characters survive the round trip.
 */
package app.browser.common.util;

import android.net.Uri;

import app.browser.data.model.FolderItem;

/**
 * Links that open the bookmarks at a folder ("about:bookmarks?folder=<id>"), as a shortcut to a
 * bookmark folder carries them.
 */
public final class FolderLinks {

    private static final String PREFIX = "about:bookmarks?folder=";

    private FolderLinks() {
    }

    /** The link of the folder; the title is the shortcut's label and not part of the link. */
    public static String create(String folderId, String title) {
        // Example: id "a b" gives "about:bookmarks?folder=a%20b"; the title is never used.
        return PREFIX + Uri.encode(folderId);
    }

    /** The folder id of a folder link (about:bookmarks alone is the root's), or null for others. */
    public static String getFolderId(String url) {
        if ("about:bookmarks".equals(url)) {
            return FolderItem.ROOT_ID;
        }
        // Decoding reverses create(), so getFolderId(create(id, t)) gives id back; a null url
        // gives null.
        return url != null && url.startsWith(PREFIX) ? Uri.decode(url.substring(PREFIX.length())) : null;
    }
}
