package app.chat.items;

import android.content.Context;
import android.view.ViewGroup;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;

/** Binds the assistant's reply to a row at the start side, with copy, open and delete. */
public class ReplyMessageBinder extends ItemBinder<ReplyMessage> {

    public static final int ACTION_COPY = MessageActions.COPY;
    public static final int ACTION_OPEN = MessageActions.OPEN;
    public static final int ACTION_DELETE = MessageActions.DELETE;

    private MessageActions.Listener actionListener;

    public void setOnActionListener(MessageActions.Listener listener) {
        actionListener = listener;
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        return MessageActions.createRow(context, false);
    }

    @Override
    public void bind(ItemHolder holder, ReplyMessage item) {
        MessageActions.bind(holder, item, actionListener);
        super.bind(holder, item);
    }
}
