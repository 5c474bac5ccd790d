/*
 * Builds list rows for removable text entries and reports taps on their remove buttons.
 * createViewHolder adds a 32 dp image button, found by a platform id, to a text row. bind sets the
 * row's title and a click handler. That handler reads the listener and the row's adapter position
 * at tap time, not at bind time. A listener set after binding therefore still receives taps, and
 * the position reflects moves since the row was bound.
 */
package app.core.prompt.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemBinder;
import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.util.DimensionUtil;
import mark.vib.R;

/** Binds a text entry (a model name) to a row with a button that removes it. */
public class ItemActions extends ItemBinder<String> {

    /** Told when the remove button of a row is tapped, with the entry and its position. */
    public interface Listener {
        void onRemove(View view, String item, int pos);
    }

    /**
     * May stay null; taps are then ignored.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        ListItemView row = new ListItemView(context, ListItemView.textItem());
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView remove = new ImageView(context);
        // The platform close id is how bind finds the button again through holder.findView.
        remove.setId(android.R.id.closeButton);
        remove.setImageResource(R.drawable.draw002a);
        remove.setContentDescription(context.getString(R.string.str0013));
        // 32 dp converted to pixels for the current density, used for both width and height.
        int size = DimensionUtil.dp(context, 32);
        row.addView(remove, new LinearLayout.LayoutParams(size, size));
        return new ItemHolder(row);
    }

    @Override
    public void bind(ItemHolder holder, String item) {
        holder.setText(ListItemView.TITLE_ID, item);
        holder.findView(android.R.id.closeButton).setOnClickListener(view -> {
            // Read on each tap because rows can shift after binding; a stale bound position would
            // remove the wrong entry.
            int position = holder.getBindingAdapterPosition();
            // NO_POSITION means the row is no longer bound to an adapter item, for example while
            // it animates out, so the tap is dropped.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onRemove(view, item, position);
            }
        });
        super.bind(holder, item);
    }
}
