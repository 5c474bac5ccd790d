/*
 * Keeps sites in one SQLite table and answers which sites apply to a URL. getSites reads every row
 * and tests the URL against each row's allowed and denied pattern text, which RuleCodec splits
 * into patterns; the other methods read or update one row by id. Rows are read by column position,
 * so the cursor indexes depend on the column order in the CREATE TABLE statement.
 */
package lib.core.data.site;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lib.core.data.rule.RuleCodec;
import lib.core.data.site.model.Site;
import lib.core.data.site.model.SiteRule;

/**
 * The sites of the site list in SQLite: each with its group name, its switch and its URL rules.
 * A site applies to a URL that one of its allowed patterns matches and none of its denied ones;
 * "*" in a pattern stands for any text.
 */
public class SiteStore {

    private static final String TABLE = "sites";

    private final SQLiteOpenHelper helper;

    public SiteStore(Context context) {
        // Version 1 of the database file; the helper opens it lazily on the first
        // getReadableDatabase or getWritableDatabase call, and runs onCreate then.
        helper = new SQLiteOpenHelper(context, "sites.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The column order here fixes the indices used below: 0 id, 1 name, 2 enabled, 3
                // allowed_rules, 4 denied_rules.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, name TEXT,"
                        + " enabled INTEGER, allowed_rules TEXT, denied_rules TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The sites that apply to the URL, by id. */
    public List<Site> getSites(String url) {
        List<Site> sites = new ArrayList<>();
        // Fetches all rows and all columns, ordered by id; the matching happens in Java, not in
        // SQL.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null,
                null, "id")) {
            while (cursor.moveToNext()) {
                // A null URL matches nothing, so the list comes back empty. A null or empty
                // allowed text also matches nothing, because decodeRules gives no patterns for it.
                if (url != null && matches(cursor.getString(3), url)
                        && !matches(cursor.getString(4), url)) {
                    // enabled is stored as an integer; any nonzero value counts as on.
                    sites.add(new Site(cursor.getInt(0), cursor.getInt(2) != 0));
                }
            }
        }
        return sites;
    }

    /** The name of the site's group, or null for an unknown site. */
    public String getGroupName(int siteId) {
        try (Cursor cursor = query(siteId)) {
            return cursor.moveToFirst() ? cursor.getString(1) : null;
        }
    }

    public void setEnabled(int siteId, boolean enabled) {
        ContentValues values = new ContentValues();
        // The boolean goes into the INTEGER column; for an unknown id no row changes.
        values.put("enabled", enabled);
        helper.getWritableDatabase().update(TABLE, values, "id = ?",
                new String[]{String.valueOf(siteId)});
    }

    /** The site's rules, or null for an unknown site. */
    public SiteRule getRule(int siteId) {
        try (Cursor cursor = query(siteId)) {
            return cursor.moveToFirst() ? new SiteRule(cursor.getString(3), cursor.getString(4)) : null;
        }
    }

    /** Stores the site's rules; false for an unknown site. */
    public boolean saveRule(int siteId, SiteRule rule) {
        ContentValues values = new ContentValues();
        values.put("allowed_rules", rule.getAllowedRules());
        values.put("denied_rules", rule.getDeniedRules());
        // update returns the number of rows changed; since id is the primary key, that number is 1
        // or 0.
        return helper.getWritableDatabase().update(TABLE, values, "id = ?",
                new String[]{String.valueOf(siteId)}) > 0;
    }

    /**
     * The caller closes the cursor; both callers do so with try-with-resources.
     */
    private Cursor query(int siteId) {
        return helper.getReadableDatabase().query(TABLE, null, "id = ?",
                new String[]{String.valueOf(siteId)}, null, null, null);
    }

    private static boolean matches(String rules, String url) {
        for (String rule : RuleCodec.decodeRules(rules, null)) {
            String regex = Pattern.quote(rule).replace("*", "\\E.*\\Q");
            if (url.matches(regex)) {
                return true;
            }
        }
        return false;
    }
}
