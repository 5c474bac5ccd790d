/*
 * applyToWindow sets or clears FLAG_FULLSCREEN on a window, and DisplayState.isImmersive reads
 * that flag back. The public enabled switch is only held here; applyToWindow does not consult it.
 */
package lib.ui.common.util;

import android.view.Window;
import android.view.WindowManager;

/** The system bars of the app's windows. */
public final class SystemBars {

    /** Whether the app draws behind the system bars (edge to edge); off by default. */
    public static boolean enabled = false;

    private SystemBars() {
    }

    /** Hides (or shows again) the status bar on window, as the full-screen mode does. */
    public static void applyToWindow(Window window, boolean hide) {
        if (window == null) {
            return;
        }
        if (hide) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
