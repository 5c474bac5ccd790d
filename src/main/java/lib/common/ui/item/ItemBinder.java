/*
 * Holds the click, long-press and selection callbacks for one item class, and wires the click and
 * long-press callbacks onto each row view when the row is bound.
 */
package lib.common.ui.item;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import lib.core.ui.list.ListItemView;
import lib.ui.kit.holder.ItemHolder;
import lib.ui.kit.item.ItemClickListener;
import lib.ui.kit.item.ItemLongClickListener;

/**
 * Creates and binds the rows of one item class in a MultiTypeAdapter, and passes row clicks and
 * long presses to the listeners set here.
 * <p>
 * The adapter calls {@link #createViewHolder} and {@link #bind}; a subclass overrides whichever
 * of them it needs. {@link #bind} attaches the listeners, so an override of it calls
 * {@code super.bind}.
 */
public abstract class ItemBinder<T> {

    /** Tells whether the row at a position is selected. */
    public interface SelectedPredicate {
        boolean isSelected(int position);
    }

    private ItemClickListener<T> clickListener;
    private ItemLongClickListener<T> longClickListener;
    /**
     * Optional; without it no row counts as selected.
     */
    private SelectedPredicate selectedPredicate;

    /** Makes a standard row with title and summary. */
    public ItemHolder createViewHolder(Context context, ViewGroup parent) {
        ListItemView row = new ListItemView(context);
        // Uses RecyclerView.LayoutParams because the row goes straight into a RecyclerView.
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemHolder(row);
    }

    /**
     * Passes clicks and long presses of the row to the listeners, with the row's adapter position
     * at the time of the event. Events of a row no longer in the adapter are dropped.
     */
    public void bind(ItemHolder holder, T item) {
        // Listeners are read into locals at bind time, so a listener set later reaches a row only
        // when the row is bound again. With no listener set, the view keeps whatever listener it
        // already has.
        ItemClickListener<T> click = clickListener;
        if (click != null) {
            holder.itemView.setOnClickListener(view -> {
                int position = holder.getBindingAdapterPosition();
                // A row removed from the adapter reports NO_POSITION, and its click is dropped.
                if (position != RecyclerView.NO_POSITION) {
                    click.onItemClick(view, position, item);
                }
            });
        }
        ItemLongClickListener<T> longClick = longClickListener;
        if (longClick != null) {
            holder.itemView.setOnLongClickListener(view -> {
                int position = holder.getBindingAdapterPosition();
                // Returns false, meaning not handled, for a removed row; otherwise returns the
                // listener's own answer.
                return position != RecyclerView.NO_POSITION
                        && longClick.onItemLongClick(view, position, item);
            });
        }
    }

    /**
     * Takes effect at the next bind of each row.
     */
    public void setOnItemClickListener(ItemClickListener<T> listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener<T> listener) {
        longClickListener = listener;
    }

    public void setSelectedPredicate(SelectedPredicate predicate) {
        selectedPredicate = predicate;
    }

    /** Whether the selected predicate reports the row at this position as selected. */
    protected boolean isSelected(int position) {
        // False when no predicate is set.
        return selectedPredicate != null && selectedPredicate.isSelected(position);
    }
}
