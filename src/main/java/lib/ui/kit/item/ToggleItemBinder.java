/*
 * Binds the title and an optional summary, then uses the item's disabled flag to disable, dim and
 * unhook the row. The base binding runs in between.
 */
package lib.ui.kit.item;

import android.text.TextUtils;

import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;

/**
 * Binds a ValueItem to a standard row: the title, the summary when there is one, and a dimmed row
 * that ignores clicks when the item is disabled.
 */
public class ToggleItemBinder extends ItemBinder<ValueItem> {

    public ToggleItemBinder() {
    }

    public ToggleItemBinder(ItemClickListener<ValueItem> listener) {
        setOnItemClickListener(listener);
    }

    @Override
    public void bind(ItemHolder holder, ValueItem item) {
        holder.setText(ListItemView.TITLE_ID, item.getTitle());
        holder.setText(ListItemView.SUMMARY_ID, item.getSummary());
        holder.setVisible(ListItemView.SUMMARY_ID, !TextUtils.isEmpty(item.getSummary()));
        // A disabled view also shows no pressed state; alpha 0.5 draws the row at half opacity.
        holder.itemView.setEnabled(!item.isDisabled());
        holder.itemView.setAlpha(item.isDisabled() ? 0.5F : 1F);
        super.bind(holder, item);
        // The listener is cleared after super.bind, so any click listener the base binding sets is
        // removed again for disabled rows; clearing it earlier would be undone.
        if (item.isDisabled()) {
            holder.itemView.setOnClickListener(null);
        }
    }
}
