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
