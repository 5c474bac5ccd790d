/*
 * An immutable bookmark value with every field fixed at construction; the id may be null, as
 * restore builds bookmarks with a null id before importing them.
 */
package app.browser.data.model;

/** A bookmark: its id, title, address and the id of the folder it is in. */
public class BookmarkItem {

    private final String id;
    private final String title;
    private final String url;
    private final String folderId;

    public BookmarkItem(String id, String title, String url, String folderId) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.folderId = folderId;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getFolderId() {
        return folderId;
    }
}
