/*
 * Marks one EditText field as invalid, or valid again, using the field's hint as the error text.
 */
package lib.core.ui.util;

import android.widget.EditText;

/** Marks the fields of a form that need the user's attention. */
public final class FormUtils {

    private FormUtils() {
    }

    /** Shows (or clears) the field's error, naming the field by its hint, and moves focus to it. */
    public static void showFieldError(EditText field, boolean show) {
        if (!show) {
            field.setError(null);
            return;
        }
        // Focus is requested before the error is set, so the error shows on a field that already
        // has focus.
        field.requestFocus();
        field.setError(field.getHint());
    }
}
