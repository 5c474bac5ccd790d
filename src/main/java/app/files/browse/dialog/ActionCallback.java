/*
 * Base class for the outcome of an identity check: both methods default to doing nothing, so
 * subclasses override only the outcomes they need and may use the stored context.
 */
package app.files.browse.dialog;

import android.content.Context;

/**
 * What runs after the identity check: onSuccess runs when the check passed, and onCancel runs
 * when the check was refused.
 */
public abstract class ActionCallback {

    protected final Context context;

    public ActionCallback(Context context) {
        this.context = context;
    }

    public void onSuccess() {
    }

    public void onCancel() {
    }
}
