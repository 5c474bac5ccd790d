/*
 * Tells whether a context's resources are configured for right-to-left layout.
 */
package kit.ui.core.util;

import android.content.Context;
import android.view.View;

/** The layout direction of the context's configuration. */
public final class LayoutDirection {

    private LayoutDirection() {
    }

    /** True when the context lays out from right to left. */
    public static boolean isRtl(Context context) {
        // Reads the configuration, not a view's resolved direction, which a single view may
        // override.
        return context.getResources().getConfiguration().getLayoutDirection()
            == View.LAYOUT_DIRECTION_RTL;
    }
}
