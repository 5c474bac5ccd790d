/*
 * Writes a list of files into one new zip, naming each entry by the file's bare name so that
 * folders are flattened; any I/O failure is logged and reported as false.
 */
package app.offline.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import base.ui.kit.util.IoUtils;
import common.log.Logger;

/** Zip archives. */
public final class ZipUtils {

    private ZipUtils() {
    }

    /** Writes the files, by their names, into a new zip at path; whether all were written. */
    public static boolean zip(String path, List<File> files) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
            for (File file : files) {
                // Two files with the same name give a duplicate entry, which ZipOutputStream
                // rejects with an IOException, so the call returns false and leaves a partial
                // archive at path.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    IoUtils.copy(in, out);
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Logger.warn(e);
            return false;
        }
    }
}
