/*
 * Builds a full-width ListItemView row in icon mode. On bind it sets the item's icon drawable and
 * title, then hands over to ItemBinder.bind.
 */
package lib.ui.kit.item;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;

/**
 * Binds an ActionItem to a row with its icon and title.
 */
public class ActionItemBinder extends ItemBinder<ActionItem> {

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        ListItemView row = new ListItemView(context, ListItemView.SHOW_ICON);
        // RecyclerView.LayoutParams make the row fill the list's width and wrap its content
        // height.
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemHolder(row);
    }

    @Override
    public void bind(ItemHolder holder, ActionItem item) {
        ((ImageView) holder.findView(ListItemView.ICON)).setImageDrawable(item.getIcon());
        holder.setText(ListItemView.TITLE_ID, item.getTitle());
        // Called last, so the base binding runs only after the row already shows this item.
        super.bind(holder, item);
    }
}
