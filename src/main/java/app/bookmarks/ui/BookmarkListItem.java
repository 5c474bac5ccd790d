/*
 * An immutable row value for the bookmark list. The factory methods set either a folder or a
 * bookmark, and mark the parent row with fixed. equals compares what the row shows (its kind, id,
 * title and address), while hashCode uses only the kind and id, which stays consistent with
 * equals. key builds a prefixed id so that a folder and a bookmark with the same id are still told
 * apart.
 */
package app.bookmarks.ui;

import java.util.Objects;

import app.browser.data.model.BookmarkItem;
import app.browser.data.model.FolderItem;

/**
 * A row of the bookmark list: a folder, a bookmark, or the fixed first row of a subfolder that
 * leads to its parent (its folder is the parent).
 */
public class BookmarkListItem {

    /**
     * Exactly one of folder and bookmark is set. For the parent row it is folder, holding the
     * parent folder.
     */
    private final FolderItem folder;
    private final BookmarkItem bookmark;
    private final boolean fixed;

    private BookmarkListItem(FolderItem folder, BookmarkItem bookmark, boolean fixed) {
        this.folder = folder;
        this.bookmark = bookmark;
        this.fixed = fixed;
    }

    public static BookmarkListItem of(FolderItem folder) {
        return new BookmarkListItem(folder, null, false);
    }

    public static BookmarkListItem of(BookmarkItem bookmark) {
        return new BookmarkListItem(null, bookmark, false);
    }

    public static BookmarkListItem parent(FolderItem parent) {
        return new BookmarkListItem(parent, null, true);
    }

    public boolean isFixed() {
        return fixed;
    }

    public FolderItem getFolder() {
        return folder;
    }

    public BookmarkItem getBookmark() {
        return bookmark;
    }

    /**
     * The parent row returns the parent folder's own title, even though the list shows ".." for
     * it.
     */
    public String getTitle() {
        return folder != null ? folder.getTitle() : bookmark.getTitle();
    }

    /** Rows are equal when they show the same thing the same way (for the list's diff). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BookmarkListItem)) {
            return false;
        }
        BookmarkListItem other = (BookmarkListItem) o;
        // A renamed or re-addressed row has the same key but does not compare equal, so a diff
        // sees it as changed.
        return fixed == other.fixed && Objects.equals(key(), other.key())
                && Objects.equals(getTitle(), other.getTitle())
                && Objects.equals(bookmark == null ? null : bookmark.getUrl(),
                other.bookmark == null ? null : other.bookmark.getUrl());
    }

    @Override
    public int hashCode() {
        // Leaves out the title and the address, so rows that are equal always hash the same.
        return Objects.hash(fixed, key());
    }

    private String key() {
        // For example, a folder with id "5" gives "f5" and a bookmark with id "5" gives "b5". The
        // parent row shares its folder's key but differs in fixed.
        return folder != null ? "f" + folder.getId() : "b" + bookmark.getId();
    }
}
