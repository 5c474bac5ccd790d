/*
 * Keeps one row per visited address in SQLite, holding the address's latest title and visit time.
 * Adding an address that already exists overwrites its row, and reads return either a single row
 * or all rows with the newest first.
 */
package app.main.data.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.browser.data.model.HistoryItem;

/** The pages visited, one row per address with its last title and visit time, in SQLite. */
public class HistoryRepository {

    private final SQLiteOpenHelper helper;

    public HistoryRepository(Context context) {
        helper = new SQLiteOpenHelper(context, "history.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The url is the primary key, which is what makes a repeat visit collide with the
                // existing row.
                db.execSQL("CREATE TABLE history (url TEXT PRIMARY KEY, title TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Records a visit to the page now; a later visit replaces the title and time. */
    public void add(String url, String title) {
        // The time is taken from the wall clock in milliseconds, so a change to the device clock
        // can reorder getAll.
        add(url, title, System.currentTimeMillis());
    }

    /** Records a visit to the page at the time (ms since 1970). */
    public void add(String url, String title, long time) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title);
        values.put("time", time);
        // CONFLICT_REPLACE deletes the old row and inserts the new one, so a repeat visit updates
        // the title and time instead of adding a duplicate.
        helper.getWritableDatabase().insertWithOnConflict("history", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The page's entry, or null when it was never visited. */
    public HistoryItem findByUrl(String url) {
        // A null url returns null without querying, since the query cannot take a null argument.
        if (url == null) {
            return null;
        }
        try (Cursor cursor = helper.getReadableDatabase().query("history",
                new String[]{"url", "title", "time"}, "url = ?", new String[]{url},
                null, null, null)) {
            return cursor.moveToFirst()
                    ? new HistoryItem(cursor.getString(0), cursor.getString(1), cursor.getLong(2))
                    : null;
        }
    }

    /** Every entry, the latest visit first. */
    public List<HistoryItem> getAll() {
        List<HistoryItem> items = new ArrayList<>();
        // Rows are sorted by time DESC, so the most recent visit comes first.
        try (Cursor cursor = helper.getReadableDatabase().query("history",
                new String[]{"url", "title", "time"}, null, null, null, null, "time DESC")) {
            while (cursor.moveToNext()) {
                items.add(new HistoryItem(cursor.getString(0), cursor.getString(1),
                        cursor.getLong(2)));
            }
        }
        return items;
    }

    public void clear() {
        helper.getWritableDatabase().delete("history", null, null);
    }
}
