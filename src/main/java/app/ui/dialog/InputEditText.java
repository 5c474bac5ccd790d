/*
 * Only the single-argument constructor exists, so layouts cannot inflate this field from XML.
 */
package app.ui.dialog;

import android.content.Context;
import android.widget.EditText;

/** The text field of the app's input bars. */
public class InputEditText extends EditText {

    public InputEditText(Context context) {
        super(context);
    }
}
