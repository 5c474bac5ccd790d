/*
 * Keeps saved pages in one SQLite table where each url is unique, so saving a page again replaces
 * its row with a fresh time and a new id. Every read goes through the private query, ordered by
 * time descending, so getAll, search and find all return the newest first as SavedTab values.
 */
package app.browser.data.tabs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages the browser had open, saved when their tab closes or a new page replaces them, in
 * SQLite: one row per address, with its title and the time it was saved. Called off the main
 * thread by the saved-tabs page.
 */
public class SavedTabStore {

    /**
     * Order matters: query reads each result by position 0 to 3.
     */
    private static final String[] COLUMNS = {"id", "url", "title", "time"};

    private final SQLiteOpenHelper helper;

    public SavedTabStore(Context context) {
        helper = new SQLiteOpenHelper(context, "tabs.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids from being reused after deletes, and the UNIQUE url is
                // what makes save replace an earlier row.
                db.execSQL("CREATE TABLE tabs (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "url TEXT UNIQUE, title TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Saves the page now; a page saved before is replaced. */
    public void save(String url, String title) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title);
        values.put("time", System.currentTimeMillis());
        // The replace deletes the old row and inserts a new one, so the page gets a new id and an
        // id held from before no longer finds it.
        helper.getWritableDatabase().insertWithOnConflict("tabs", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<SavedTab> getAll() {
        return query(null, null, null);
    }

    /** The tabs whose title or address contains the text, at most limit of them. */
    public List<SavedTab> search(String text, int limit) {
        // LIKE in SQLite ignores case for ASCII letters, so news matches a title with News.
        String pattern = "%" + text + "%";
        return query("title LIKE ? OR url LIKE ?", new String[]{pattern, pattern},
                String.valueOf(limit));
    }

    /** The tab with the id, or null. */
    public SavedTab find(String id) {
        // The id is the primary key, so a limit of 1 loses nothing.
        List<SavedTab> found = query("id = ?", new String[]{id}, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public Boolean delete(String id) {
        // True only when a row with that id existed.
        return helper.getWritableDatabase().delete("tabs", "id = ?", new String[]{id}) > 0;
    }

    public Boolean clear() {
        helper.getWritableDatabase().delete("tabs", null, null);
        // Always reports true; the number of rows deleted is not checked.
        return true;
    }

    private List<SavedTab> query(String selection, String[] args, String limit) {
        List<SavedTab> tabs = new ArrayList<>();
        // A null selection and limit, as getAll passes, mean every row.
        try (Cursor cursor = helper.getReadableDatabase().query("tabs", COLUMNS, selection, args,
                null, null, "time DESC", limit)) {
            while (cursor.moveToNext()) {
                // The id is read with getString, so the INTEGER row id comes back as text.
                tabs.add(new SavedTab(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getLong(3)));
            }
        }
        return tabs;
    }
}
