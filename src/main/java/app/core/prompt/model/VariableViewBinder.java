/*
 * Shows a VariableItem in a list row, with the placeholder in the title view and its description
 * in the summary view.
 */
package app.core.prompt.model;

import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;

/** Binds a VariableItem to a row: the placeholder as the title, its meaning below. */
public class VariableViewBinder extends ItemBinder<VariableItem> {

    @Override
    public void bind(ItemHolder holder, VariableItem item) {
        holder.setText(ListItemView.TITLE_ID, item.getValue());
        holder.setText(ListItemView.SUMMARY_ID, item.getDescription());
        super.bind(holder, item);
    }
}
