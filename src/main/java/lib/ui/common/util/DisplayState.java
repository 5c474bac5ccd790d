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
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && ((Activity) context).getWindow() != null
                && (((Activity) context).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
