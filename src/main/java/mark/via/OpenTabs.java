/*
 * Persists the open tab URLs and the index of the shown one in a private preferences file, with a
 * flag saying whether the last run ended by finishing. keep() writes a JSON array of URLs and
 * clears the flag, ended() sets it, and toReopen() reads the list back at the next start only when
 * the restore mode allows it.
 */
package mark.via;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs Shell had open when it last stopped, for the restore mode of the settings ("Restore
 * tabs": 0 off, 1 always, 2 after a crash, that is when the run before did not end by finishing).
 */
public final class OpenTabs {

    private static final String TABS = "tabs";
    private static final String CURRENT = "current";
    private static final String ENDED = "ended";

    private final SharedPreferences prefs;

    public OpenTabs(Context context) {
        prefs = context.getSharedPreferences("open_tabs", Context.MODE_PRIVATE);
    }

    /** Keeps the tabs and the shown one; the run counts as cut off until {@link #ended()}. */
    public void keep(List<String> tabs, int current) {
        // Clearing ENDED in the same edit as the list means a process that dies after this call,
        // with no later ended(), reads as a cut-off run under mode 2.
        prefs.edit().putString(TABS, new JSONArray(tabs).toString()).putInt(CURRENT, current)
            .putBoolean(ENDED, false).apply();
    }

    /** The run ended as the user asked (Shell finished). */
    public void ended() {
        prefs.edit().putBoolean(ENDED, true).apply();
    }

    /** The tabs to open again at start under the restore mode; none when it says not to. */
    public List<String> toReopen(int mode) {
        List<String> tabs = new ArrayList<>();
        // Since && binds tighter than ||, mode 1 always reads the list and mode 2 reads it only
        // when ENDED is false. A missing ENDED defaults to true, so with nothing ever kept, mode 2
        // reopens nothing. Any other mode returns the empty list.
        if (mode == 1 || mode == 2 && !prefs.getBoolean(ENDED, true)) {
            try {
                JSONArray kept = new JSONArray(prefs.getString(TABS, "[]"));
                for (int i = 0; i < kept.length(); i++) {
                    tabs.add(kept.getString(i));
                }
            } catch (JSONException ignored) {
                // only this class writes the list
            }
        }
        return tabs;
    }

    /** Which of the kept tabs was shown. */
    public int getCurrent() {
        return prefs.getInt(CURRENT, 0);
    }
}
