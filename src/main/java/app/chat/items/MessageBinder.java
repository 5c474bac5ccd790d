package app.chat.items;

import android.content.Context;
import android.view.ViewGroup;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;

/**
 * Binds a chat message to a row, with copy, open and delete: the user's prompts at the end side,
 * the assistant's replies at the start side.
 */
public class MessageBinder<T extends ChatMessage> extends ItemBinder<T> {

    public static final int ACTION_COPY = MessageActions.COPY;
    public static final int ACTION_OPEN = MessageActions.OPEN;
    public static final int ACTION_DELETE = MessageActions.DELETE;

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
        return MessageActions.createRow(context, endSide);
    }

    @Override
    public void bind(ItemHolder holder, T item) {
        MessageActions.bind(holder, item, actionListener);
        super.bind(holder, item);
    }
}
