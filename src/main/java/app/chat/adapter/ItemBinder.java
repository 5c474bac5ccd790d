/*
 * Fills one chat-list row from a ListItem: the title, the update time formatted by TimeUtils as
 * the summary, and a check mark shown only on selected rows, before the base binder does its own
 * binding.
 */
package app.chat.adapter;

import app.data.model.ListItem;
import app.files.common.util.TimeUtils;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;

/**
 * Binds a chat to a row of the chat list: its title and when it last changed; a selected row is
 * shown checked.
 */
public class ItemBinder extends lib.common.ui.item.ItemBinder<ListItem> {

    @Override
    public void bind(ItemHolder holder, ListItem item) {
        holder.setText(ListItemView.TITLE_ID, item.getTitle());
        holder.setText(ListItemView.SUMMARY_ID, TimeUtils.format(item.getUpdatedAt()));
        // Selection is looked up by the holder's layout position, so it follows where the row sits
        // now.
        boolean selected = isSelected(holder.getLayoutPosition());
        holder.setVisible(ListItemView.CHECK_ID, selected);
        if (selected) {
            holder.setCheckedState(ListItemView.CHECK_ID, true);
        }
        super.bind(holder, item);
    }
}
