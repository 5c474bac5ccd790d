/*
 * Stores per-site settings in one SQLite table keyed by site name, whose columns are built from
 * the snapshot's column lists so the schema matches toValues and fromCursor. load hands out
 * editable copies for the settings screens, getSnapshot finds the settings in force for a host by
 * walking up its parent domains, and save and remove write single rows.
 */
package app.browser.data.site.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.browser.data.site.DomainSettings;
import app.browser.data.site.DomainSettingsSnapshot;

/** The sites that have their own settings, one row per site name in SQLite. */
public class DomainSettingsRepository {

    private static final String TABLE = "domains";

    private final SQLiteOpenHelper helper;

    public DomainSettingsRepository(Context context) {
        // onCreate runs only when the database file is first made, so the table holds the columns
        // of the lists as they were at that time.
        helper = new SQLiteOpenHelper(context, "domain_settings.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // domain is the primary key, so there is at most one row per site name.
                StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
                        + " (domain TEXT PRIMARY KEY, enabled INTEGER, text_size INTEGER,"
                        + " profile_id INTEGER, custom_profile TEXT");
                for (String column : DomainSettingsSnapshot.STATE_COLUMNS) {
                    sql.append(", ").append(column).append(" INTEGER");
                }
                for (String column : DomainSettingsSnapshot.MODE_COLUMNS) {
                    sql.append(", ").append(column).append(" INTEGER");
                }
                db.execSQL(sql.append(')').toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Every site with its own settings, in a new modifiable list. */
    public List<String> getDomains() {
        List<String> domains = new ArrayList<>();
        // Only the domain column is read, with no ORDER BY, so the list comes in whatever order
        // SQLite returns the rows.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"domain"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                domains.add(cursor.getString(0));
            }
        }
        return domains;
    }

    /** The site's own settings as an editable copy; all inherited when it has none. */
    public DomainSettings load(String domain) {
        DomainSettings settings = find(domain);
        // A new DomainSettings is switched off and follows every global setting, so callers can
        // edit it without a null check.
        return settings != null ? settings : new DomainSettings();
    }

    /**
     * The stored settings of the site, or null. Unless exact, a site without its own settings
     * takes those of the nearest parent domain ("a.example.com" those of "example.com").
     */
    public DomainSettingsSnapshot getSnapshot(String domain, boolean exact) {
        DomainSettingsSnapshot settings = find(domain);
        // Example: for a.b.example.com the lookups go a.b.example.com, b.example.com, example.com,
        // com, stopping at the first stored row; null when none has one.
        while (settings == null && !exact && domain != null && domain.indexOf('.') >= 0) {
            domain = domain.substring(domain.indexOf('.') + 1);
            settings = find(domain);
        }
        return settings;
    }

    public DomainSettingsSnapshot getSnapshot(String domain) {
        return getSnapshot(domain, false);
    }

    public void save(String domain, DomainSettings settings) {
        ContentValues values = settings.toValues();
        // The domain is added here because toValues leaves it out.
        values.put("domain", domain);
        // CONFLICT_REPLACE overwrites an existing row for the same domain, so save both adds and
        // updates.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String domain) {
        helper.getWritableDatabase().delete(TABLE, "domain = ?", new String[]{domain});
    }

    private DomainSettings find(String domain) {
        // A null domain has no row, so it returns before any query.
        if (domain == null) {
            return null;
        }
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "domain = ?",
                new String[]{domain}, null, null, null)) {
            // The primary key allows at most one match, so the first row is the only one.
            return cursor.moveToFirst() ? DomainSettings.fromCursor(cursor) : null;
        }
    }
}
