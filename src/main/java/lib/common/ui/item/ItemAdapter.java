/*
 * Binds a list of ItemModel objects to ListItemView rows, with one click handler for each row
 * created. On a click, the position is read at that moment, the model is flipped if it is
 * checkable, and the listener is told. The adapter itself never rebinds a row after a click.
 */
package lib.common.ui.item;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;

/**
 * List adapter of settings rows (ItemModel): title, summary when there is one, and a check box
 * for rows with an on/off state. A click on such a row flips its state first, then calls the
 * listener; the listener refreshes the row.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {

    public interface OnItemClickListener extends lib.ui.kit.item.ItemClickListener<ItemModel> {
    }

    private List<ItemModel> items;
    private OnItemClickListener listener;

    public ItemAdapter(List<ItemModel> items) {
        this.items = items;
    }

    /** Shows this list (kept, not copied) and redraws every row. */
    public void setItems(List<ItemModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** The item at a position, or null when there is none. */
    public ItemModel getItem(int position) {
        // Out-of-range positions give null, including NO_POSITION (-1) for a row that is leaving
        // the list.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The position of the item with this key, or -1. */
    public int indexOfKey(int key) {
        // Linear scan; the first item whose id matches wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == key) {
                return i;
            }
        }
        return -1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ListItemView row = new ListItemView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View check = row.findViewById(ListItemView.CHECK_ID);
        // The check box takes no clicks or focus, so taps land on the row and toggling goes
        // through onRowClick.
        check.setClickable(false);
        check.setFocusable(false);
        ItemHolder holder = new ItemHolder(row);
        // Set once per holder. The position is fetched at click time, so recycled and moved rows
        // report their current position.
        row.setOnClickListener(view -> onRowClick(view, holder.getBindingAdapterPosition()));
        return holder;
    }

    private void onRowClick(View view, int position) {
        ItemModel item = getItem(position);
        if (item == null) {
            return;
        }
        if (item.isCheckable()) {
            // Flipped before the listener runs, so the listener sees the new state. The check box
            // shows it only once the row is rebound.
            item.setChecked(!item.isChecked());
        }
        if (listener != null) {
            listener.onItemClick(view, position, item);
        }
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        ItemModel item = items.get(position);
        holder.setText(ListItemView.TITLE_ID, item.getTitle());
        holder.setText(ListItemView.SUMMARY_ID, item.getSummary());
        // A null or empty summary hides its view, leaving the title alone in the row.
        holder.setVisible(ListItemView.SUMMARY_ID, !TextUtils.isEmpty(item.getSummary()));
        holder.setVisible(ListItemView.CHECK_ID, item.isCheckable());
        holder.setCheckedState(ListItemView.CHECK_ID, item.isChecked());
    }
}
