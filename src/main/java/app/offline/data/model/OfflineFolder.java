/*
 * Locates the app-private "offline" folder under the files directory, lists the saved pages in it
 * by extension, picks a free file name for a new page and deletes pages. Listing and deleting work
 * through OfflineItem, whose time is read once when the item is built.
 */
package app.offline.data.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.browser.common.util.PathUtils;

/** The app's folder of saved pages: web archives (.mht) that the browser saves, and PDFs. */
public final class OfflineFolder {

    private OfflineFolder() {
    }

    public static File dir(Context context) {
        return new File(context.getFilesDir(), "offline");
    }

    /** The saved pages, newest first. */
    public static List<OfflineItem> list(Context context) {
        List<OfflineItem> items = new ArrayList<>();
        File[] files = dir(context).listFiles();
        // listFiles gives null when the folder does not exist yet or cannot be read; that yields
        // an empty list.
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            // The extension test ignores case, so "Page.MHT" counts; folders are skipped.
            if (file.isFile() && (name.endsWith(".mht") || name.endsWith(".mhtml") || name.endsWith(".pdf"))) {
                items.add(new OfflineItem(file));
            }
        }
        // Comparing b to a sorts the items by modification time, newest first.
        items.sort((a, b) -> Long.compare(b.getTime(), a.getTime()));
        return items;
    }

    /** Where to save a page with this title: named after it, numbered when the name is taken. */
    public static File newPage(Context context, String title) {
        File dir = dir(context);
        dir.mkdirs();
        String base = TextUtils.isEmpty(title) ? "page" : PathUtils.sanitizeName(title);
        File file = new File(dir, base + ".mht");
        // For the title "News", with News.mht and News (1).mht already taken, the loop ends at
        // News (2).mht.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ").mht");
        }
        return file;
    }

    /** Deletes the saved page; true when it is gone. */
    public static boolean delete(OfflineItem item) {
        // A failed delete still counts as success when the file is already gone.
        return item.getFile().delete() || !item.getFile().exists();
    }
}
