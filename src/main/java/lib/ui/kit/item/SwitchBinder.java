/*
 * Reuses the base row from ItemBinder.createViewHolder, makes its check box visible and inert,
 * then on each bind copies the title, the summary and the checked state from the SwitchItem.
 */
package lib.ui.kit.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;

/**
 * Binds a SwitchItem to a row with title, summary and a check box showing its state. The check
 * box itself takes no clicks; a click on the row goes to the listener, which sets the new state.
 */
public class SwitchBinder extends ItemBinder<SwitchItem> {

    public SwitchBinder() {
    }

    public SwitchBinder(ItemClickListener<SwitchItem> listener) {
        setOnItemClickListener(listener);
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        ItemHolder holder = super.createViewHolder(context, parent);
        View check = holder.findView(ListItemView.CHECK_ID);
        check.setVisibility(View.VISIBLE);
        // Neither clickable nor focusable, so a tap on the box reaches the row, and the box never
        // changes state apart from the item.
        check.setClickable(false);
        check.setFocusable(false);
        return holder;
    }

    @Override
    public void bind(ItemHolder holder, SwitchItem item) {
        holder.setText(ListItemView.TITLE_ID, item.getTitle());
        holder.setText(ListItemView.SUMMARY_ID, item.getSummary());
        // The summary line is hidden when the summary is null or empty, so the row shows no blank
        // line.
        holder.setVisible(ListItemView.SUMMARY_ID, !TextUtils.isEmpty(item.getSummary()));
        holder.setCheckedState(ListItemView.CHECK_ID, item.isChecked());
        super.bind(holder, item);
    }
}
