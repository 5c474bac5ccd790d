/*
 * Turns an Attachment into a tappable chip and reports taps to a single Listener. The static chip
 * factory builds the view that both this binder and SuggestionBinder use for their rows. bind sets
 * the label with a trailing cross and installs a click handler, which passes the item and its
 * current adapter position to the listener.
 */
package app.chat.items;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.ShapeBuilder;
import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.util.DimensionUtil;

/** Binds the attached page to a chip; tapping it takes the page off. */
public class AttachmentBinder extends ItemBinder<Attachment> {

    /** Told when the chip is tapped. */
    public interface Listener {
        void onRemove(View view, Attachment item, int position);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A rounded chip of the suggestion strip. */
    static ItemHolder chip(Context context) {
        // Built in code with no layout file: a single-line TextView capped at 200dp wide, padded
        // 12dp by 6dp, with a rounded outlined background from ShapeBuilder;
        // RecyclerView.LayoutParams are used because the view goes straight into a RecyclerView.
        TextView chip = new TextView(context);
        chip.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setSingleLine();
        chip.setMaxWidth(DimensionUtil.dp(context, 200));
        int horizontal = DimensionUtil.dp(context, 12);
        int vertical = DimensionUtil.dp(context, 6);
        chip.setPadding(horizontal, vertical, horizontal, vertical);
        chip.setBackground(new ShapeBuilder().cornerRadius(DimensionUtil.dp(context, 16))
                .strokeColor(0x80808080).fillColor(0).rippleColor(0x40808080).build());
        return new ItemHolder(chip);
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        return chip(context);
    }

    @Override
    public void bind(ItemHolder holder, Attachment item) {
        ((TextView) holder.view).setText(item.getTitle() + "  ×");
        holder.view.setOnClickListener(view -> {
            // The position is read at tap time, not bind time, so it stays right after rows above
            // are removed; a missing listener or NO_POSITION, as for a row being removed, makes
            // the tap do nothing.
            int position = holder.getBindingAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onRemove(view, item, position);
            }
        });
    }
}
