/*
 * Static helpers for paths. join, clean and sanitizeName work on strings only, while
 * createCacheFile touches the cache folder on disk and getStoragePath reads the external storage
 * root. sanitizeName builds on clean, so any change to clean's rules changes both.
 */
package app.browser.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/** File paths and names. */
public final class PathUtils {

    private PathUtils() {
    }

    /** dir + "/" + name; an empty name gives dir. */
    public static String join(String dir, String name) {
        if (name == null || name.isEmpty()) {
            return dir;
        }
        if (dir == null || dir.isEmpty()) {
            return name;
        }
        // A separator is added only when dir lacks one, so ("a/", "b") and ("a", "b") both give
        // "a/b".
        return dir.endsWith(File.separator) ? dir + name : dir + File.separator + name;
    }

    /**
     * A typed relative path made safe: trimmed, characters that file systems refuse
     * (\ : * ? " < > | and control characters) removed, and no empty, leading or trailing
     * segments. "  /Backups//old/ " gives "Backups/old". Null gives "".
     */
    public static String clean(String path) {
        if (path == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Splitting on "/" yields empty segments for "//" and a leading slash; these end up empty
        // below and are skipped.
        for (String segment : path.split("/")) {
            StringBuilder part = new StringBuilder();
            for (int i = 0; i < segment.length(); i++) {
                char c = segment.charAt(i);
                if ("\\:*?\"<>|".indexOf(c) < 0 && !Character.isISOControl(c)) {
                    part.append(c);
                }
            }
            // Trimming after filtering means " :x " yields "x"; a segment left empty is not
            // appended.
            String name = part.toString().trim();
            if (!name.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append(name);
            }
        }
        return builder.toString();
    }

    /** A single file name made safe, as clean, with "/" turned into "_". */
    public static String sanitizeName(String name) {
        // clean joins segments with "/", so "a/b" becomes "a_b" and the result stays one path
        // component.
        return clean(name).replace('/', '_');
    }

    /**
     * Creates the empty file name in the folder dir of the app's cache and returns its path, or
     * null when it can't be made. An existing file of that name is reused.
     */
    public static String createCacheFile(Context context, String dir, String name) {
        File folder = new File(context.getCacheDir(), dir);
        // Checking isDirectory first lets an existing folder pass without mkdirs, which returns
        // false when it creates nothing.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, name);
        try {
            // exists() is checked first, so an existing file, even one with content, is returned
            // as it is.
            if (file.exists() || file.createNewFile()) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** The external storage root followed by suffix, e.g. "/storage/emulated/0/". */
    public static String getStoragePath(String suffix) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + suffix;
    }
}
