package app.main.ui.options.list.items;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.item.ItemClickListener;

/**
 * Shows the rows of an options page: icon, title, summary, a check box for a toggle and a seek bar
 * for a slider. A click turns a toggle over, letting a slider go sets its value; then the listener
 * hears of the row.
 */
public class OptionItemBinder extends ItemBinder<OptionItem> {

    /**
     * The id that bind and bindSlider use to find the slider that createViewHolder adds.
     */
    private static final int SLIDER_ID = android.R.id.progress;

    private final ItemClickListener<OptionItem> listener;

    public OptionItemBinder(ItemClickListener<OptionItem> listener) {
        this.listener = listener;
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Child 0 is the line with the icon, text and check box, and bind depends on that order.
        // The SeekBar is child 1.
        row.addView(new ListItemView(context, ListItemView.layout()));
        SeekBar slider = new SeekBar(context);
        slider.setId(SLIDER_ID);
        row.addView(slider);
        return new ItemHolder(row);
    }

    @Override
    public void bind(ItemHolder holder, OptionItem item) {
        View line = ((ViewGroup) holder.itemView).getChildAt(0);
        ((ImageView) holder.findView(ListItemView.ICON)).setImageDrawable(item.getIcon());
        holder.setText(ListItemView.TITLE_ID, item.getTitle());
        holder.setText(ListItemView.SUMMARY_ID, item.getSummary());
        // The summary is hidden when it is null or empty, so a row without a summary has no blank
        // line.
        holder.setVisible(ListItemView.SUMMARY_ID, !TextUtils.isEmpty(item.getSummary()));
        holder.setVisible(ListItemView.CHECK_ID, item instanceof ChoiceItem);
        holder.setVisible(SLIDER_ID, item instanceof ValueItem);
        // The holder may have shown a different kind of row before, so the old click listener is
        // removed. Otherwise a slider row could still flip an old toggle.
        line.setOnClickListener(null);
        if (item instanceof ChoiceItem) {
            ChoiceItem choice = (ChoiceItem) item;
            // The check box is made not clickable, so a click on it lands on the line's listener
            // instead, and there is only one toggle path.
            holder.findView(ListItemView.CHECK_ID).setClickable(false);
            holder.setCheckedState(ListItemView.CHECK_ID, choice.getValue());
            line.setOnClickListener(v -> {
                choice.setChecked(!choice.getValue());
                // Binding again redraws the check box, the title and the summary for the new state
                // before the listener is told about it.
                bind(holder, item);
                report(v, holder, item);
            });
        } else if (item instanceof ValueItem) {
            bindSlider(holder, (ValueItem) item);
        } else {
            line.setOnClickListener(v -> report(v, holder, item));
        }
    }

    /**
     * The SeekBar always starts at 0, so the range is shifted by min. For example, with min 50,
     * max 200 and value 80, the bar runs from 0 to 150 and sits at 30.
     */
    private void bindSlider(ItemHolder holder, ValueItem item) {
        SeekBar slider = (SeekBar) holder.findView(SLIDER_ID);
        // setProgress calls onProgressChanged even for changes made in code. Removing the old
        // listener first stops it from writing this value into the item this holder showed before.
        slider.setOnSeekBarChangeListener(null);
        slider.setMax(item.getMax() - item.getMin());
        slider.setProgress(item.getValue() - item.getMin());
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Adding min back undoes the shift, and the summary is updated while the user
                // drags. The listener hears of it only when the user lets go.
                item.setValue(item.getMin() + progress);
                holder.setText(ListItemView.SUMMARY_ID, item.getSummary());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                report(bar, holder, item);
            }
        });
    }

    private void report(View view, ItemHolder holder, OptionItem item) {
        // NO_POSITION means the row is no longer bound to the adapter, for example while it is
        // being removed. Such events are dropped.
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(view, position, item);
        }
    }
}
