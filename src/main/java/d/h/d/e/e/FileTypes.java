/*
 * The integer kinds stored in a record's type column, with checks that compare a value against
 * them.
 */
package d.h.d.e.e;

/** The kinds of download record: a file, or a folder. */
public final class FileTypes {

    public static final int TYPE_FILE = 0;
    public static final int TYPE_FOLDER = 1;

    private FileTypes() {
    }

    public static boolean isFile(int type) {
        return type == TYPE_FILE;
    }

    public static boolean isFolder(int type) {
        return type == TYPE_FOLDER;
    }
}
