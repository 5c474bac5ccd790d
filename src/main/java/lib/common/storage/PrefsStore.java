/*
 * Thin wrapper of SharedPreferences for string values, plus a dump of all entries.
 */
package lib.common.storage;

import android.content.SharedPreferences;

import java.util.Map;

/** A key-value store of text values in its own preferences file; backups read and restore it. */
public class PrefsStore {

    private final SharedPreferences prefs;

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, with no result
        // reported.
        prefs.edit().putString(key, value).apply();
    }

    /** Every stored key with its value. */
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }
}
