package app.offline.base.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import common.log.Logger;

/** Zip archives. */
public final class ZipUtils {

    private ZipUtils() {
    }

    /** Writes the files, by their names, into a new zip at path; whether all were written. */
    public static boolean zip(String path, List<File> files) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Logger.warn(e);
            return false;
        }
    }
}
