/*
 * Stacks a small title TextView over a borderless EditText in a vertical layout. A text watcher on
 * the field calls updateTitle after every edit. updateTitle copies the field's hint and current
 * hint colour into the title, and shows the title only while the field holds text. Callers reach
 * the field through getEditText to set its hint and text.
 */
package app.ui.tabs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An input field with a title: the field's hint names it while it is empty; once it holds text,
 * the hint is shown as a small title above it, so the field stays named.
 */
public class TitledEditLayout extends LinearLayout {

    private final TextView titleView;
    private final EditText editText;

    public TitledEditLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Hidden at first. A hint set or changed without a following text change is not copied
        // into the title until the next edit.
        titleView.setVisibility(View.GONE);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText = new EditText(context);
        // With no background and no padding, the field's text lines up with the title's left edge.
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTitle();
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    private void updateTitle() {
        boolean empty = editText.length() == 0;
        titleView.setText(editText.getHint());
        titleView.setTextColor(editText.getCurrentHintTextColor());
        // Hidden while the field is empty or has no hint at all; the hint and colour are re-read
        // on every call, so the title follows hint changes made before an edit.
        titleView.setVisibility(empty || editText.getHint() == null ? View.GONE : View.VISIBLE);
    }
}
