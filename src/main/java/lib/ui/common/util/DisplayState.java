/*
 * Finds the Activity behind a context by peeling off ContextWrapper layers, then tests
 * FLAG_FULLSCREEN in that Activity's window attributes. SystemBars.applyToWindow sets and clears
 * that same flag. Any context with no Activity underneath reports false.
 */
package lib.ui.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;

/** What the app's window currently looks like. */
public final class DisplayState {

    private DisplayState() {
    }

    /** Whether the activity behind context runs full screen (status bar hidden). */
    public static boolean isImmersive(Context context) {
        Activity activity = activityOf(context);
        return activity != null && activity.getWindow() != null
                && (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** The activity behind context (unwrapping wrappers), or null when there is none. */
    public static Activity activityOf(Context context) {
        // The loop stops at the first Activity, which is itself a ContextWrapper, or at a context
        // that is not a wrapper; a null base context also ends it and yields null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
