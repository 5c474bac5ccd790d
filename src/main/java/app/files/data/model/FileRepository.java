/*
 * Stores saved passwords in one SQLite table, passwords, through SQLiteOpenHelper. All reads go
 * through query, which maps each row to a FileItem in COLUMNS order and sorts by site, then user;
 * single-item lookups take the first match. Writes use values to map a FileItem back to columns.
 * addAll is the merging write the autofill save uses: it matches on site and user and inserts or
 * updates inside one transaction.
 */
package app.files.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The saved passwords, in SQLite; lists come ordered by site, then user. */
public class FileRepository {

    private static final String[] COLUMNS =
            {"id", "domain", "user", "password", "notes", "created_at", "updated_at"};

    private final SQLiteOpenHelper helper;

    public FileRepository(Context context) {
        helper = new SQLiteOpenHelper(context, "passwords.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // id is the primary key and domain must be non-null; the other columns allow null.
                db.execSQL("CREATE TABLE passwords (id TEXT PRIMARY KEY, domain TEXT NOT NULL,"
                        + " user TEXT, password TEXT, notes TEXT, created_at INTEGER, updated_at INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public List<FileItem> getAll() {
        return query(null, null);
    }

    /** The entries whose site or user name contains the text. */
    public List<FileItem> search(String text) {
        // The text is wrapped in % on both sides, so "mail" matches any site or user containing
        // it. A % or _ inside the text also acts as a LIKE wildcard, and SQLite's LIKE ignores
        // case for ASCII letters.
        String like = "%" + text + "%";
        return query("domain LIKE ? OR user LIKE ?", new String[]{like, like});
    }

    public FileItem findById(String id) {
        List<FileItem> found = query("id = ?", new String[]{id});
        // id is the primary key, so there is at most one match.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The id of the entry for this site and user, or null. */
    public String findIdByDomainAndUser(String domain, String user) {
        FileItem found = findByDomainAndUser(domain, user);
        return found == null ? null : found.getId();
    }

    private FileItem findByDomainAndUser(String domain, String user) {
        List<FileItem> found = query("domain = ? AND user = ?", new String[]{domain, user});
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether a backup leaves the passwords out: when there are none to keep. */
    public boolean isRestricted() {
        return isEmpty();
    }

    public boolean isEmpty() {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM passwords", null)) {
            // A cursor with no row counts as empty too.
            return !cursor.moveToFirst() || cursor.getInt(0) == 0;
        }
    }

    public boolean insert(FileItem item) {
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate id.
        return helper.getWritableDatabase().insert("passwords", null, values(item)) != -1;
    }

    public boolean update(String id, FileItem item) {
        // True only when a row with this id existed and was changed; the id column is rewritten
        // with the item's own id.
        return helper.getWritableDatabase().update("passwords", values(item), "id = ?",
                new String[]{id}) > 0;
    }

    public boolean delete(String id) {
        return helper.getWritableDatabase().delete("passwords", "id = ?", new String[]{id}) > 0;
    }

    /**
     * Adds entries read from a file: an entry for a site and user already saved replaces that
     * one's password and notes. All or nothing.
     */
    public boolean addAll(List<FileItem> items) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis();
        // Every insert and update below joins this transaction. endTransaction in finally commits
        // only if setTransactionSuccessful was reached, so an early return of false rolls back
        // everything already written.
        db.beginTransaction();
        try {
            for (FileItem item : items) {
                FileItem found = findByDomainAndUser(item.getDomain(), item.getUser());
                // A match keeps its stored id, domain, user and createdAt and takes only the
                // incoming password and notes, while a new item gets a fresh id and createdAt.
                // Either way updatedAt becomes now. For example, importing a site and user already
                // saved changes one row instead of adding a second.
                FileItem saved = found == null ? item : found;
                if (found == null) {
                    item.setId(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
                    item.setCreatedAt(now);
                } else {
                    saved.setPassword(item.getPassword());
                    saved.setNotes(item.getNotes());
                }
                saved.setUpdatedAt(now);
                // found decides the write: an insert for a new item, otherwise an update of the
                // matched row by its id.
                if (found == null ? !insert(saved) : !update(found.getId(), saved)) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues values(FileItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("domain", item.getDomain());
        values.put("user", item.getUser());
        values.put("password", item.getPassword());
        values.put("notes", item.getNotes());
        values.put("created_at", item.getCreatedAt());
        values.put("updated_at", item.getUpdatedAt());
        return values;
    }

    private List<FileItem> query(String selection, String[] args) {
        List<FileItem> items = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query("passwords", COLUMNS, selection,
                args, null, null, "domain, user")) {
            while (cursor.moveToNext()) {
                FileItem item = new FileItem();
                item.setId(cursor.getString(0));
                item.setDomain(cursor.getString(1));
                item.setUser(cursor.getString(2));
                item.setPassword(cursor.getString(3));
                item.setNotes(cursor.getString(4));
                item.setCreatedAt(cursor.getLong(5));
                item.setUpdatedAt(cursor.getLong(6));
                items.add(item);
            }
        }
        return items;
    }
}
