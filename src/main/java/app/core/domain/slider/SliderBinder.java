/*
 * Builds a vertical row of a list item, a centred sample text and a seek bar. It then maps a
 * SliderItem's min, max and step onto the bar's zero-based progress in whole steps. While the user
 * drags, only the summary and sample text follow the bar; the item's value is set, and the
 * listener called, once the touch ends.
 */
package app.core.domain.slider;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import app.ui.tabs.HighlightSeekBar;
import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;

/**
 * Binds a SliderItem: its title and value, the sample text at the value's scale and a seek bar
 * that marks the default. The listener gets the new value when the user lets go of the bar.
 */
public class SliderBinder extends ItemBinder<SliderItem> {

    /** Receives the value the user set. */
    public interface OnValueChangeListener {
        void onValueChanged(int value);
    }

    /**
     * Platform ids are reused so the views can be found again inside each row's holder.
     */
    private static final int PREVIEW_ID = android.R.id.text1;
    private static final int SLIDER_ID = android.R.id.progress;

    private OnValueChangeListener valueListener;

    public void setListener(OnValueChangeListener listener) {
        valueListener = listener;
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(new ListItemView(context));
        TextView preview = new TextView(context);
        preview.setId(PREVIEW_ID);
        preview.setGravity(android.view.Gravity.CENTER);
        row.addView(preview);
        HighlightSeekBar slider = new HighlightSeekBar(context);
        slider.setId(SLIDER_ID);
        row.addView(slider);
        return new ItemHolder(row);
    }

    @Override
    public void bind(ItemHolder holder, SliderItem item) {
        HighlightSeekBar slider = (HighlightSeekBar) holder.findView(SLIDER_ID);
        // A recycled holder still has the previous item's listener. Clearing it first keeps the
        // setProgress calls below from running that listener for the old item.
        slider.setOnSeekBarChangeListener(null);
        // Progress counts steps from min: min 50, max 200 and step 10 give a max of 15. Integer
        // division drops any remainder, so a value off the step grid shows at the step below it.
        slider.setMax((item.getMax() - item.getMin()) / item.getStep());
        // With the same numbers, a default of 100 marks step 5.
        slider.setHighlightProgress((item.getDefaultValue() - item.getMin()) / item.getStep());
        slider.setProgress((item.getValue() - item.getMin()) / item.getStep());
        holder.setText(ListItemView.TITLE_ID, item.getTitle());
        holder.setText(PREVIEW_ID, item.getPreviewText());
        showValue(holder, item, item.getValue());
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes made by code also refresh the text. The item
                // keeps its old value until the touch ends.
                showValue(holder, item, item.getMin() + progress * item.getStep());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 7 with min 50 and step 10 stores 120, so the stored value always lies
                // on the step grid.
                item.setValue(item.getMin() + seekBar.getProgress() * item.getStep());
                if (valueListener != null) {
                    valueListener.onValueChanged(item.getValue());
                }
            }
        });
    }

    /** The value in the summary, and the sample text at value percent of 14sp. */
    private void showValue(ItemHolder holder, SliderItem item, int value) {
        // Locale.ROOT keeps the digits in plain ASCII whatever the device language; a value of 120
        // shows the sample at 16.8sp.
        holder.setText(ListItemView.SUMMARY_ID, String.format(Locale.ROOT, item.getValueFormat(), value));
        ((TextView) holder.findView(PREVIEW_ID)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * value / 100);
    }
}
