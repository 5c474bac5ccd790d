/*
 * Gives a dialog window a transparent background and picks its animation from the style number.
 * Style 2 gets the toast animation, and every other value, 1 included, gets the dialog animation.
 */
package lib.ui.common.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/** Looks of the app's dialog windows: 1 is a centred dialog, 2 a popup at a point. */
public final class WindowStyles {

    private WindowStyles() {
    }

    public static void apply(Window window, int style) {
        if (window == null) {
            return;
        }
        // The dialog layout paints its own rounded background.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(style == 2
                ? android.R.style.Animation_Toast : android.R.style.Animation_Dialog);
    }
}
