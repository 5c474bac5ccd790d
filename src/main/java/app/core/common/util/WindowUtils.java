/*
 * Sets bar colours on the activity behind a context, doing nothing when there is none, and pads
 * views for the system bars through an insets listener.
 */
package app.core.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import lib.ui.common.util.DisplayState;

/** The system bars around the activity's window. */
public final class WindowUtils {

    private WindowUtils() {
    }

    public static void setStatusBarColor(Context context, int color) {
        Activity activity = DisplayState.activityOf(context);
        if (activity != null) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static void setNavigationBarColor(Context context, int color) {
        Activity activity = DisplayState.activityOf(context);
        if (activity != null) {
            activity.getWindow().setNavigationBarColor(color);
        }
    }

    /** Keeps the view's content clear of the navigation bar: pads its sides and bottom by it. */
    public static void fitSystemBars(View view) {
        // Captured once, so each insets pass adds the bar size to the original padding instead of
        // to padding already grown.
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Top padding is left as it is; e.g. a bottom padding of 16 px with a 48 px bar
            // becomes 64 px.
            v.setPadding(left + bars.left, v.getPaddingTop(), right + bars.right, bottom + bars.bottom);
            return insets;
        });
        // Asks for a new insets pass so the listener runs even if insets were dispatched already.
        ViewCompat.requestApplyInsets(view);
    }

    /** Whether the view's window hides the status bar. */
    public static boolean isFullscreen(View view) {
        return DisplayState.isImmersive(view.getContext());
    }
}
