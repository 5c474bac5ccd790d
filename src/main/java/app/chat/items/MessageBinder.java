/*
 * Builds a message row in code and binds a ChatMessage to it; PromptMessageBinder and
 * ReplyMessageBinder differ only in the endSide flag. createViewHolder lays out a vertical row: a
 * text view, then a strip of three action views whose ids come from IDS. bind sets the text and
 * gives each action view a click handler. That handler reports the action, its shown label and the
 * message to the listener set through setOnActionListener.
 */
package app.chat.items;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.util.DimensionUtil;
import mark.vib.R;

/**
 * Binds a chat message to a row: its text with the actions copy, open and delete below it, the
 * user's prompts at the end side, the assistant's replies at the start side.
 */
public class MessageBinder<T extends ChatMessage> extends ItemBinder<T> {

    /**
     * Each action id equals its index in IDS and LABELS plus one, which is how bind numbers them.
     */
    public static final int ACTION_COPY = 1;
    public static final int ACTION_OPEN = 2;
    public static final int ACTION_DELETE = 3;

    /** The action views, in the order of the action ids. */
    private static final int[] IDS = {android.R.id.button1, android.R.id.button2,
            android.R.id.button3};
    /**
     * Label resources for the action views, paired by index with IDS.
     */
    private static final int[] LABELS = {R.string.str00bd, R.string.str002b, R.string.str0013};

    private final boolean endSide;
    private MessageActions.Listener actionListener;

    protected MessageBinder(boolean endSide) {
        this.endSide = endSide;
    }

    public void setOnActionListener(MessageActions.Listener listener) {
        actionListener = listener;
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        // End-side rows align the text bubble and the actions to the end; start-side rows align
        // them to the start.
        row.setGravity(endSide ? Gravity.END : Gravity.START);
        int padding = DimensionUtil.dp(context, 12);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(context);
        text.setId(android.R.id.text1);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setTextIsSelectable(false);
        // Only end-side rows, the prompts, get a padded tinted bubble; start-side text has no
        // background.
        if (endSide) {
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

    @Override
    public void bind(ItemHolder holder, T item) {
        String text = item.getText();
        // A null or empty text, such as a reply that has received no part yet, shows an ellipsis
        // so the row is not blank.
        holder.setText(android.R.id.text1, text == null || text.isEmpty() ? "…" : text);
        // The listener is read once per bind, so a listener set later takes effect only when the
        // row is bound again; with none set, the click handlers are cleared.
        MessageActions.Listener listener = actionListener;
        for (int i = 0; i < IDS.length; i++) {
            // Ids run 1, 2, 3 for indexes 0, 1, 2, matching ACTION_COPY, ACTION_OPEN and
            // ACTION_DELETE.
            MessageActions.Action action = new MessageActions.Action(i + 1);
            TextView view = (TextView) holder.findView(IDS[i]);
            // The label passed along is read from the view when it is tapped, so the listener gets
            // the text as shown.
            view.setOnClickListener(listener == null ? null
                    : v -> listener.onAction(v, action, view.getText(), item));
        }
        super.bind(holder, item);
    }
}
