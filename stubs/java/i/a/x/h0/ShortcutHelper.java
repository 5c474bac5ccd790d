package i.a.x.h0;

import android.app.Activity;

/**
 * STAND-IN for the system integration that ad-block row 5 switches: it can always be asked, and
 * asking it changes nothing on the system; the row's state is kept in the settings.
 */
public final class ShortcutHelper {

    private ShortcutHelper() {
    }

    public static boolean canOpen() {
        return true;
    }

    public static void open(Activity activity, boolean enabled, boolean silent) {
    }
}
