/*
 * Wraps Toast, ClipboardManager and DialogBuilder so that callers pass only a context and either
 * resource ids or strings. The overloads that take resource ids resolve them with getString and
 * hand on to the string versions. copyText goes through copyTextWithMessage to copyContent, and
 * both confirm overloads end in confirmText.
 */
package lib.ui.kit.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.widget.Toast;

import app.ui.dialog.DialogBuilder;

/**
 * Short feedback for the user: toasts, copying text to the clipboard with a toast, a message
 * dialog with an OK button, and a confirmation dialog whose OK runs a callback. Dialogs need an
 * activity context.
 */
public final class Toasts {

    private Toasts() {
    }

    // Toasts.

    public static void toast(Context context, int textRes) {
        // Every toast is LENGTH_SHORT, and here Toast resolves the resource itself.
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }

    public static void showText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    // Clipboard.

    /** Puts the text on the clipboard and shows the toast. */
    public static void copyText(Context context, String text, int toastRes) {
        // The toast text is resolved here, so the rest of the chain works only with strings.
        copyTextWithMessage(context, text, context.getString(toastRes));
    }

    public static void copyTextWithMessage(Context context, String text, String message) {
        copyContent(context, text, false, message);
    }

    /**
     * Puts the text on the clipboard and shows the message. Sensitive text (a password) is marked
     * so that the system does not show it in its clipboard preview.
     */
    public static void copyContent(Context context, String text, boolean sensitive, String message) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds one plain-text item with the label "text".
        ClipData clip = ClipData.newPlainText("text", text);
        // ClipDescription.setExtras needs API 24 (N), so on older devices sensitive text is copied
        // without the mark.
        if (sensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        clipboard.setPrimaryClip(clip);
        // The message is shown only after the clip is set.
        showText(context, message);
    }

    // Message dialogs: a title, the message and an OK button.

    public static void showMessage(Context context, String title, String message) {
        DialogBuilder.create(context)
            .setTitle(title)
            .setContent(message)
            .setNeutralButtonWithResult(android.R.string.ok, null)
            .show();
    }

    /** A message without a title. */
    public static void showMessage(Context context, int messageRes) {
        DialogBuilder.create(context)
            .setContentText(messageRes)
            .setNeutralButtonWithResult(android.R.string.ok, null)
            .show();
    }

    public static void showMessage(Context context, int titleRes, String message) {
        showMessage(context, context.getString(titleRes), message);
    }

    // Confirmations: OK runs the callback, cancel only closes.

    public static void confirmText(Context context, String title, String message,
                                   DialogBuilder.ResultCallback onConfirm) {
        DialogBuilder.create(context)
            .setTitle(title)
            .setContent(message)
            .setNeutralButtonWithResult(android.R.string.ok, onConfirm)
            .setPositiveButton(android.R.string.cancel, null)
            .show();
    }

    public static void confirm(Context context, int titleRes, String message,
                               DialogBuilder.ResultCallback onConfirm) {
        confirmText(context, context.getString(titleRes), message, onConfirm);
    }

    public static void confirm(Context context, int titleRes, int messageRes,
                               DialogBuilder.ResultCallback onConfirm) {
        // The message id is turned into a string first, so this overload also ends in confirmText.
        confirm(context, titleRes, context.getString(messageRes), onConfirm);
    }
}
