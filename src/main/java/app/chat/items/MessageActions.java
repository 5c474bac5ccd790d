package app.chat.items;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lib.ui.kit.holder.ItemHolder;
import mark.vib.R;

/**
 * The row of a message: its text with the actions copy, open and delete below it. The message
 * binders make and bind their rows here.
 */
public final class MessageActions {

    public static final int COPY = 1;
    public static final int OPEN = 2;
    public static final int DELETE = 3;

    private static final int[] IDS = {android.R.id.button1, android.R.id.button2,
            android.R.id.button3};
    private static final int[] LABELS = {R.string.str00bd, R.string.str002b, R.string.str0013};

    /** One action of a row. */
    public static class Action {
        private final int id;

        public Action(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /** Told when an action of a message is tapped, with the action's label. */
    public interface Listener {
        void onAction(View view, Action action, CharSequence title, ChatMessage message);
    }

    private MessageActions() {
    }

    /** A row whose text stands at the end for prompts and at the start for replies. */
    static ItemHolder createRow(Context context, boolean prompt) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(prompt ? Gravity.END : Gravity.START);
        int padding = Math.round(12 * density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(context);
        text.setId(android.R.id.text1);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setTextIsSelectable(false);
        if (prompt) {
            text.setPadding(padding, padding / 2, padding, padding / 2);
            text.setBackgroundColor(0x1F808080);
        }
        row.addView(text);
        LinearLayout actions = new LinearLayout(context);
        for (int i = 0; i < IDS.length; i++) {
            TextView action = new TextView(context);
            action.setId(IDS[i]);
            action.setText(LABELS[i]);
            action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            action.setPadding(0, padding / 2, padding, 0);
            actions.addView(action);
        }
        row.addView(actions);
        return new ItemHolder(row);
    }

    static void bind(ItemHolder holder, ChatMessage message, Listener listener) {
        String text = message.getText();
        holder.setText(android.R.id.text1, text == null || text.isEmpty() ? "…" : text);
        for (int i = 0; i < IDS.length; i++) {
            Action action = new Action(i + 1);
            TextView view = (TextView) holder.findView(IDS[i]);
            view.setOnClickListener(listener == null ? null
                    : v -> listener.onAction(v, action, view.getText(), message));
        }
    }
}
