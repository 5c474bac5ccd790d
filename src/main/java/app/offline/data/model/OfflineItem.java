/*
 * Wraps one file of the offline folder. The modification time is fixed when the item is built, so
 * sorting and sections stay stable even if the file changes later; the other getters read the file
 * each time.
 */
package app.offline.data.model;

import android.net.Uri;

import java.io.File;
import java.util.Locale;

/** A saved page (.mht web archive) or PDF in the offline folder; its title is its file name. */
public class OfflineItem {

    private final File file;
    private final long time;

    public OfflineItem(File file) {
        this.file = file;
        time = file.lastModified();
    }

    public String getName() {
        return file.getName();
    }

    /** The file name without its extension. */
    public String getTitle() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot, so ".pdf" stays whole, while "a.b.mht" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    /** When it was saved, in milliseconds. */
    public long getTime() {
        return time;
    }

    public boolean isPdf() {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    /** The key of its section in the list: the time, which the list shows as a day. */
    public Long getSection() {
        // The raw millisecond time; turning it into a day is left to the list.
        return time;
    }

    File getFile() {
        return file;
    }
}
