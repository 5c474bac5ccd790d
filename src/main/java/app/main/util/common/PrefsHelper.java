/*
 * Hands out the app's private preferences file named "store", always opened through the
 * application context so callers need not hold an activity.
 */
package app.main.util.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The preferences file of the app's key-value store (the one backups include). */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("store", Context.MODE_PRIVATE);
    }
}
