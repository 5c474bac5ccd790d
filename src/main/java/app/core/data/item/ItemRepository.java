/*
 * Stores PromptItem rows in one table of a version-1 database created on first open; writes map an
 * item to columns through values, and reads map a row back through read. Every call opens the
 * database through the helper, so the disk work happens on whatever thread calls it.
 */
package app.core.data.item;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The prompt templates, in SQLite. */
public class ItemRepository {

    /**
     * Order matters: read fetches by position, so id must stay at 0, type at 1 and so on through
     * updated at 7.
     */
    private static final String[] COLUMNS =
            {"id", "type", "title", "content", "preview", "search_key", "created", "updated"};

    private final SQLiteOpenHelper helper;

    public ItemRepository(Context context) {
        helper = new SQLiteOpenHelper(context, "prompts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE prompts (id TEXT PRIMARY KEY, type INTEGER, title TEXT,"
                        + " content TEXT, preview TEXT, search_key TEXT, created INTEGER,"
                        + " updated INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The template with this id, or null. */
    public PromptItem findById(String id) {
        try (Cursor cursor = helper.getReadableDatabase().query("prompts", COLUMNS, "id = ?",
                new String[]{id}, null, null, null)) {
            // The id is the primary key, so at most one row matches.
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /** Every template, oldest first. */
    public List<PromptItem> getAll() {
        List<PromptItem> list = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query("prompts", COLUMNS, null, null,
                null, null, "created")) {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        }
        return list;
    }

    public boolean insert(PromptItem item) {
        // SQLiteDatabase.insert returns -1 on failure, such as an id already present, so false
        // means nothing was written.
        return helper.getWritableDatabase().insert("prompts", null, values(item)) != -1;
    }

    public boolean update(String id, PromptItem item) {
        // The id argument picks the row while values writes every column, the item's own id
        // included, so a different item id changes the row's key; false means no row had this id.
        return helper.getWritableDatabase().update("prompts", values(item), "id = ?",
                new String[]{id}) > 0;
    }

    private static ContentValues values(PromptItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("type", item.getType());
        values.put("title", item.getTitle());
        values.put("content", item.getContent());
        values.put("preview", item.getPreview());
        values.put("search_key", item.getSearchKey());
        values.put("created", item.getCreatedAt());
        values.put("updated", item.getUpdatedAt());
        return values;
    }

    private static PromptItem read(Cursor cursor) {
        // Type, title and content go through the constructor, the other columns through setters.
        PromptItem item = new PromptItem(cursor.getInt(1), cursor.getString(2),
                cursor.getString(3));
        item.setId(cursor.getString(0));
        item.setPreview(cursor.getString(4));
        item.setSearchKey(cursor.getString(5));
        item.setCreatedAt(cursor.getLong(6));
        item.setUpdatedAt(cursor.getLong(7));
        return item;
    }
}
