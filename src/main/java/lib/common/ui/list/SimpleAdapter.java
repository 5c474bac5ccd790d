/*
 * RecyclerView adapter that builds every row in code as a ListItemView of one kind, wraps it in an
 * ItemHolder and leaves filling it to the subclass's bind. Click and long-click listeners are
 * attached once per created row and look up the position at click time, so they stay correct as
 * rows are recycled or moved. The shown list is the caller's own object: setItems redraws every
 * row, submit applies a computed diff, and removeAt changes the list in place.
 */
package lib.common.ui.list;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;

/**
 * List adapter over items of one class, shown in standard rows of the kind given to the
 * constructor (see {@link ListItemView#textItem()} and {@link ListItemView#layout()}). A subclass
 * binds a row by overriding {@link #bind}, and may set up each new row view in
 * {@link #onItemViewCreated}. The adapter keeps the list it is given.
 */
public abstract class SimpleAdapter<T> extends RecyclerView.Adapter<ItemHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    /**
     * Flags from ListItemView, given to every row this adapter creates; getItemViewType is not
     * overridden, so all rows share one view type.
     */
    private final int rowKind;
    /**
     * The caller's list, not a copy; changes made to it elsewhere need a matching notify call.
     */
    private List<T> items;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public SimpleAdapter(int rowKind, List<T> items) {
        this.rowKind = rowKind;
        this.items = items;
    }

    public void onItemViewCreated(View view) {
    }

    public void bind(ItemHolder holder, T item, int position) {
    }

    public List<T> getItems() {
        return items;
    }

    /** The item at a position, or null when there is none. */
    public T getItem(int position) {
        // Bounds-checked, so position -1 or size() gives null rather than an exception.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Shows this list (kept, not copied) and redraws every row. */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Shows this list and dispatches the changes that the callback finds against the old one. */
    public void submit(List<T> items, DiffUtil.Callback callback) {
        // The diff runs first, on the calling thread, while the adapter still reports the old
        // list; the new list is installed before the updates are dispatched, so RecyclerView sees
        // counts that agree with it.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
        this.items = items;
        result.dispatchUpdatesTo(this);
    }

    public void removeAt(int position) {
        // This changes the caller's list, so that list must be modifiable; the notify call
        // animates just this one row.
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, since every row is of the same kind.
        ListItemView row = new ListItemView(parent.getContext(), rowKind);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Runs before the listeners are set and before any bind, so a subclass can prepare the
        // row's parts once.
        onItemViewCreated(row);
        ItemHolder holder = new ItemHolder(row);
        row.setOnClickListener(view -> {
            // The position is read on each click rather than captured at creation, because a
            // holder is reused for other positions. NO_POSITION shows up while a row is being
            // removed or just after the data changed, and such clicks are dropped.
            int position = holder.getBindingAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(view, position);
            }
        });
        row.setOnLongClickListener(view -> {
            int position = holder.getBindingAdapterPosition();
            // Returns false, so the click is passed on, when no listener is set or the position is
            // gone; otherwise the listener decides whether it consumed the long click.
            return longClickListener != null && position != RecyclerView.NO_POSITION
                    && longClickListener.onItemLongClick(view, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // The item is read from the current list, so bind always gets the item that matches the
        // position it is given.
        bind(holder, items.get(position), position);
    }
}
