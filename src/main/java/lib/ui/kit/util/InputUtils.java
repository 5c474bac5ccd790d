/*
 * Small input helpers for the editor pages. focus puts the caret after the last character before
 * asking for the keyboard, and the copy and toast calls pass straight on to Toasts.
 */
package lib.ui.kit.util;

import android.content.Context;
import android.widget.EditText;

import app.browser.common.util.AppInfo;

/** Input helpers of the editor pages: focusing a field, copying text, a short notice. */
public final class InputUtils {

    private InputUtils() {
    }

    /** Focuses the field with the cursor at the end of its text and shows the keyboard. */
    public static void focus(EditText field) {
        field.requestFocus();
        // A selection at length() puts the cursor after the last character, and an empty field
        // gives 0.
        field.setSelection(field.length());
        AppInfo.showKeyboard(field);
    }

    /** Puts the text on the clipboard and shows the message. */
    public static void copyText(Context context, String text, int messageRes) {
        Toasts.copyText(context, text, messageRes);
    }

    public static void toast(Context context, int messageRes) {
        Toasts.toast(context, messageRes);
    }
}
