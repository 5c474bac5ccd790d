/*
 * Reads, writes and deletes files with plain java.io. I/O failures come back as null or false
 * results instead of exceptions.
 */
package i.a.x.h0;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import base.ui.kit.util.IoUtils;

/** Text files in the app's private storage. */
public final class FileUtils {

    private FileUtils() {
    }

    /** The file's text (UTF-8), or null when it is missing or can't be read. */
    public static String readText(File file) {
        // isFile is false for folders as well as for missing files, so both give null.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is buffered in memory before it is decoded, so its size is bounded by
            // the heap.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Replaces the file's content with the text (UTF-8), making its folder if needed. */
    public static boolean writeText(File file, String text) {
        File parent = file.getParentFile();
        // A bare relative name has no parent and is written as it is. A missing folder that can't
        // be made stops the write with false.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // FileOutputStream empties the file when it opens, so the old text is gone even if the
        // write then fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The folder of the app's private data files. */
    public static File getDataDir(Context context) {
        return context.getFilesDir();
    }

    /** Deletes the file at path; false when there was none or it stays. */
    public static boolean delete(String path) {
        // A null path and a missing file both give false.
        return path != null && new File(path).delete();
    }

    /** Deletes the file, or the folder with all it holds; false when something stays. */
    public static boolean delete(File file) {
        // listFiles is null for a plain file, so only folders recurse. Children are deleted
        // depth-first, and their results are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Returns true whenever the file is gone, including when it never existed, unlike
        // delete(String).
        return file.delete() || !file.exists();
    }

    /** The path for a new file of that name in the data folder; the file is made on first write. */
    public static String createFile(Context context, String name) {
        // Only builds the path; nothing is created or checked on disk.
        return new File(getDataDir(context), name).getAbsolutePath();
    }
}
