/*
 * Stores bookmarks and folders in two SQLite tables that are linked only by text ids, where the
 * parent column holds "" for the root. New items get a random UUID and a position one lower than
 * the lowest among their siblings, so they sort first, and setOrder later renumbers a list from 0.
 * Reads always sort by position and then rowid. A folder is moved only after a walk up its parent
 * chain has ruled out a cycle, and deleting one recurses through its subfolders.
 */
package app.main.data.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.browser.data.model.BookmarkItem;
import app.browser.data.model.FolderItem;

/**
 * The bookmarks and their folders, in SQLite. Ids are text; the root folder is "" and is not
 * stored. Lists come in their stored order (position, then insertion).
 */
public class BookmarkRepository {

    /**
     * Opens the database lazily on first use; every method below fetches a readable or writable
     * handle from it.
     */
    private final SQLiteOpenHelper helper;

    public BookmarkRepository(Context context) {
        // The tables have no foreign keys, so keeping a folder's contents consistent is left to
        // deleteFolder and importAll.
        helper = new SQLiteOpenHelper(context, "bookmarks.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE folders (id TEXT PRIMARY KEY, title TEXT,"
                        + " parent_id TEXT NOT NULL DEFAULT '', position INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE bookmarks (id TEXT PRIMARY KEY, title TEXT, url TEXT,"
                        + " folder_id TEXT NOT NULL DEFAULT '', position INTEGER NOT NULL DEFAULT 0)");
            }

            // The schema is at its first version, so there is nothing to migrate.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public List<FolderItem> getFolders() {
        List<FolderItem> folders = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query("folders",
                new String[]{"id", "title", "parent_id"}, null, null, null, null, "position, rowid")) {
            while (cursor.moveToNext()) {
                folders.add(new FolderItem(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2)));
            }
        }
        return folders;
    }

    public List<BookmarkItem> getBookmarks() {
        return queryBookmarks(null, null);
    }

    /** The first bookmark of this address, or null. */
    public BookmarkItem findByUrl(String url) {
        // A null url returns null before any query is made; "first" means the lowest position,
        // then the earliest inserted.
        if (url == null) {
            return null;
        }
        List<BookmarkItem> found = queryBookmarks("url = ?", new String[]{url});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Adds folders and bookmarks read from a file, under new ids; a parent or folder id not among
     * the folders given puts the item at the root. Returns the number of bookmarks added.
     */
    public Integer importAll(Pair<List<FolderItem>, List<BookmarkItem>> data) {
        List<FolderItem> folders = data.first != null ? data.first : new ArrayList<>();
        List<BookmarkItem> bookmarks = data.second != null ? data.second : new ArrayList<>();
        // Every new folder id is assigned before any insert, so a folder whose parent appears
        // later in the list still finds that parent's new id. Two folders that share an old id get
        // the same new id, so the second insert throws and the whole import rolls back.
        Map<String, String> newIds = new HashMap<>();
        for (FolderItem folder : folders) {
            newIds.put(folder.getId(), UUID.randomUUID().toString());
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // The transaction makes the import all or nothing: if any insertOrThrow fails,
        // endTransaction rolls back every row added so far.
        db.beginTransaction();
        try {
            for (FolderItem folder : folders) {
                ContentValues values = new ContentValues();
                values.put("id", newIds.get(folder.getId()));
                values.put("title", folder.getTitle());
                values.put("parent_id", newFolderId(newIds, folder.getParentId()));
                db.insertOrThrow("folders", null, values);
            }
            for (BookmarkItem bookmark : bookmarks) {
                ContentValues values = new ContentValues();
                values.put("id", UUID.randomUUID().toString());
                values.put("title", bookmark.getTitle());
                values.put("url", bookmark.getUrl());
                values.put("folder_id", newFolderId(newIds, bookmark.getFolderId()));
                db.insertOrThrow("bookmarks", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // This is the number of bookmarks given, which the transaction guarantees were all
        // inserted once the method gets this far.
        return bookmarks.size();
    }

    /** Removes every folder and bookmark. */
    public void clear() {
        // These two deletes are not wrapped in a transaction, so each table is emptied on its own.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("bookmarks", null, null);
        db.delete("folders", null, null);
    }

    /** The number of bookmarks right in the folder ("" is the root), under the folder's id. */
    public Map<String, Integer> getCounts(String folderId) {
        Map<String, Integer> counts = new HashMap<>();
        // The map holds just one entry; for example, getCounts("") with three bookmarks at the
        // root gives {"" = 3}, and subfolders are not counted.
        counts.put(folderId, (int) android.database.DatabaseUtils.queryNumEntries(
                helper.getReadableDatabase(), "bookmarks", "folder_id = ?", new String[]{folderId}));
        return counts;
    }

    public FolderItem getFolder(String id) {
        // The root is never stored, so it has no FolderItem; other ids are found by scanning the
        // full folder list.
        if (FolderItem.isRoot(id)) {
            return null;
        }
        for (FolderItem folder : getFolders()) {
            if (folder.getId().equals(id)) {
                return folder;
            }
        }
        return null;
    }

    public BookmarkItem getBookmark(String id) {
        List<BookmarkItem> found = queryBookmarks("id = ?", new String[]{id});
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds a bookmark at the top of its folder; returns its id. */
    public String addBookmark(String title, String url, String folderId) {
        // Both adds go through insert, which gives the new item a position ahead of all its
        // siblings.
        return insert("bookmarks", "folder_id", folderId, title, url);
    }

    /** Adds a folder at the top of its parent; returns its id. */
    public String addFolder(String title, String parentId) {
        return insert("folders", "parent_id", parentId, title, null);
    }

    public void updateBookmark(String id, String title, String url, String folderId) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("folder_id", FolderItem.idOf(folderId));
        helper.getWritableDatabase().update("bookmarks", values, "id = ?", new String[]{id});
    }

    /**
     * Renames the folder and puts it under parentId. A parent that is the folder itself or lies
     * inside it is refused (false), as the tree would lose its root.
     */
    public boolean updateFolder(String id, String title, String parentId) {
        // The walk climbs from the new parent toward the root. For example, with A under the root,
        // B under A and C under B, moving A under C checks C, then B, then A, and refuses the move
        // because A equals the id.
        for (String p = parentId; !FolderItem.isRoot(p); ) {
            if (p.equals(id)) {
                return false;
            }
            FolderItem parent = getFolder(p);
            // When a parent id can't be found, p becomes null, and the loop depends on
            // FolderItem.isRoot to stop there.
            p = parent == null ? null : parent.getParentId();
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("parent_id", FolderItem.idOf(parentId));
        helper.getWritableDatabase().update("folders", values, "id = ?", new String[]{id});
        return true;
    }

    public void deleteBookmark(String id) {
        helper.getWritableDatabase().delete("bookmarks", "id = ?", new String[]{id});
    }

    /** Deletes the folder with its bookmarks and folders. */
    public void deleteFolder(String id) {
        // Child folders are deleted first, depth first; this always ends because updateFolder
        // never lets a folder become its own ancestor.
        for (FolderItem folder : getFolders()) {
            if (id.equals(folder.getParentId())) {
                deleteFolder(folder.getId());
            }
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("bookmarks", "folder_id = ?", new String[]{id});
        db.delete("folders", "id = ?", new String[]{id});
    }

    /** Stores the order of folders or bookmarks (table "folders" or "bookmarks"): ids[i] gets i. */
    public void setOrder(String table, List<String> ids) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("position", i);
                db.update(table, values, "id = ?", new String[]{ids.get(i)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The table and column names are inserted into the SQL text as strings, so they come only from
     * the two callers above.
     */
    private String insert(String table, String parentColumn, String parentId, String title,
                          String url) {
        String parent = FolderItem.idOf(parentId);
        SQLiteDatabase db = helper.getWritableDatabase();
        int position = 0;
        // For example, if the lowest sibling position is 0, the new item gets -1; in a folder with
        // no items MIN is NULL and the position stays 0.
        try (Cursor cursor = db.rawQuery("SELECT MIN(position) - 1 FROM " + table + " WHERE "
                + parentColumn + " = ?", new String[]{parent})) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                position = cursor.getInt(0);
            }
        }
        ContentValues values = new ContentValues();
        String id = UUID.randomUUID().toString();
        values.put("id", id);
        values.put("title", title);
        // Folders have no url column, so the value is set only for bookmarks.
        if (url != null) {
            values.put("url", url);
        }
        values.put(parentColumn, parent);
        values.put("position", position);
        db.insertOrThrow(table, null, values);
        return id;
    }

    private static String newFolderId(Map<String, String> newIds, String oldId) {
        // The root id, an unknown id and a null id all map to the root, so orphaned items land at
        // the top level.
        String id = FolderItem.isRoot(oldId) ? null : newIds.get(oldId);
        return id != null ? id : FolderItem.ROOT_ID;
    }

    private List<BookmarkItem> queryBookmarks(String selection, String[] args) {
        List<BookmarkItem> bookmarks = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query("bookmarks",
                new String[]{"id", "title", "url", "folder_id"}, selection, args, null, null,
                "position, rowid")) {
            while (cursor.moveToNext()) {
                bookmarks.add(new BookmarkItem(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3)));
            }
        }
        return bookmarks;
    }
}
