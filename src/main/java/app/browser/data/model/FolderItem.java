/*
 * An immutable bookmark folder, plus static helpers that treat null and the empty string as the
 * same root id, so callers can compare ids without caring which form they hold.
 */
package app.browser.data.model;

/** A bookmark folder. The root folder has the id "" (null is read as the root too). */
public class FolderItem {

    public static final String ROOT_ID = "";

    private final String id;
    private final String title;
    private final String parentId;

    public FolderItem(String id, String title, String parentId) {
        this.id = id;
        this.title = title;
        this.parentId = parentId;
    }

    public static boolean isRoot(String id) {
        return id == null || id.isEmpty();
    }

    /** The id as it is stored: the root's is "" (also when given as null). */
    public static String idOf(String id) {
        return isRoot(id) ? ROOT_ID : id;
    }

    /** Whether the two ids name the same folder. */
    public static boolean isSame(String a, String b) {
        // Example: isSame(null, "") is true since both map to ROOT_ID, while isSame("a", "A") is
        // false because ids compare exactly.
        return idOf(a).equals(idOf(b));
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getParentId() {
        return parentId;
    }
}
