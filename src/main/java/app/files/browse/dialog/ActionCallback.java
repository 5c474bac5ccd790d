package app.files.browse.dialog;

import android.content.Context;

/**
 * What runs after the identity check: the success goes by three names (each hands on to the
 * next, so a page overrides whichever it uses), and onCancel runs when the check was refused.
 */
public abstract class ActionCallback {

    protected final Context context;

    public ActionCallback(Context context) {
        this.context = context;
    }

    public void onSuccess() {
        onProceed();
    }

    public void onProceed() {
        onConfirm();
    }

    public void onConfirm() {
    }

    public void onCancel() {
    }
}
