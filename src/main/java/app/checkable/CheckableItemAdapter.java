/*
 * Binds CheckableItem entries to ListItemView rows. createViewHolder builds a full-width row. bind
 * fills the title, summary and checkbox from the entity and dims the row when needed. Each
 * checkbox toggle is passed through notifyCheckChanged to the optional OnCheckedListener, along
 * with the row's current adapter position.
 */
package app.checkable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import lib.core.data.model.entity.Entity;
import lib.ui.kit.util.DimensionUtil;
import lib.kit.common.util.StringUtils;
import lib.ui.kit.holder.ItemHolder;
import lib.core.ui.list.ListItemView;

import lib.common.ui.item.ItemBinder;

public class CheckableItemAdapter extends ItemBinder<CheckableItem> {

    public interface OnCheckedListener {
        void onCheckedChanged(View view, int position, boolean checked, CheckableItem item);
    }

    public OnCheckedListener listener;

    @Override
    public void bind(ItemHolder holder, CheckableItem item) {
        super.bind(holder, item);
        Entity entity = item.getItem();
        holder.setText(ListItemView.TITLE_ID, entity.getTitle());

        // The summary view is hidden when StringUtils.isEmpty reports the summary empty, but its
        // text is still assigned on every bind.
        holder.setVisible(ListItemView.SUMMARY_ID, !StringUtils.isEmpty(entity.getSummary()));
        holder.setText(ListItemView.SUMMARY_ID, entity.getSummary());

        CheckBox checkBox = (CheckBox) holder.findView(ListItemView.CHECK_ID);
        DimensionUtil.setSize(checkBox, DimensionUtil.dp(holder.getContext(), 24F));
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setClickable(true);
        checkBox.setFocusable(true);
        // Detach the previous listener first. The view may be recycled from another row, and
        // setChecked would otherwise fire that row's callback for a change the user never made.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(entity.isChecked());
        checkBox.setOnCheckedChangeListener((checkView, isChecked)
                -> notifyCheckChanged(holder, item, checkView, isChecked));
        holder.itemView.setEnabled(item.isEnabled());

        // dim the row when it is not enabled or the entry is disabled
        float alpha = item.isEnabled() && !entity.isDisabled() ? 1F : 0.5F;
        // Example: an enabled item whose entity is disabled gets an alpha of 0.5. Its title,
        // summary and checkbox all fade, while the checkbox stays clickable because it is always
        // made clickable above.
        holder.setAlpha(ListItemView.TITLE_ID, alpha);
        holder.setAlpha(ListItemView.SUMMARY_ID, alpha);
        holder.setAlpha(ListItemView.CHECK_ID, alpha);
    }

    private void notifyCheckChanged(ItemHolder holder, CheckableItem item, CompoundButton checkView, boolean isChecked) {
        // The field is read when the toggle happens, not at bind time, so a listener set after
        // binding still gets events; when it is null, toggles are dropped.
        OnCheckedListener listener = this.listener;
        if (listener != null) {
            // The position is looked up at toggle time, so it follows the row if items have moved
            // since binding.
            listener.onCheckedChanged(checkView, holder.getAdapterPosition(), isChecked, item);
        }
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        ListItemView view = new ListItemView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        return new ItemHolder(view);
    }


    public void setListener(OnCheckedListener listener) {
        this.listener = listener;
    }
}
