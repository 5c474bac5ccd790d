/*
 * types and binders are parallel lists, so a class's index in types is both its view type number
 * and the position of its binder. getItemViewType finds that index, and onCreateViewHolder and
 * onBindViewHolder look the binder up by it. Every item class needs a registered binder before the
 * RecyclerView asks for view types.
 */
package lib.ui.kit.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.holder.ItemHolder;

/**
 * List adapter over items of several classes: each class is registered with the binder that
 * creates and binds its rows. The adapter keeps the list it is given, so callers that change that
 * list notify the adapter themselves; {@link #setItems} replaces the list without notifying, for
 * a DiffUtil result to be dispatched afterwards.
 */
public class MultiTypeAdapter extends RecyclerView.Adapter<ItemHolder> {

    /**
     * Entry i here belongs with entry i of binders, and i is the view type number.
     */
    private final List<Class<?>> types = new ArrayList<>();
    private final List<ItemBinder<?>> binders = new ArrayList<>();
    private List<Object> items;

    public MultiTypeAdapter(List<?> items) {
        setItems(items);
    }

    /** Rows of items of this class (or a subclass) are made by the binder. */
    public <T> void register(Class<T> type, ItemBinder<? super T> binder) {
        // Registering a class again replaces its binder in place and keeps its view type number,
        // so holders already created still map to a binder.
        int index = types.indexOf(type);
        if (index >= 0) {
            binders.set(index, binder);
        } else {
            types.add(type);
            binders.add(binder);
        }
    }

    /** The list the adapter shows (not a copy). */
    @SuppressWarnings("unchecked")
    public <T> List<T> getItems() {
        return (List<T>) items;
    }

    @SuppressWarnings("unchecked")
    public void setItems(List<?> items) {
        this.items = (List<Object>) items;
    }

    /** Rebinds the row with the new selected state as the change payload. */
    public void setItemSelected(int position, boolean selected) {
        // RecyclerView.Adapter's default payload handling ends in the two-argument
        // onBindViewHolder below, so the binder rebinds the whole row.
        notifyItemChanged(position, selected);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The exact class is looked up first. For example, if Object is registered before String,
        // a String item still gets String's binder.
        Class<?> type = items.get(position).getClass();
        int index = types.indexOf(type);
        if (index < 0) {
            // Otherwise the first supertype in registration order wins, so the order of register
            // calls matters when several superclasses or interfaces match.
            for (int i = 0; i < types.size(); i++) {
                if (types.get(i).isAssignableFrom(type)) {
                    return i;
                }
            }
            throw new IllegalStateException("No binder registered for " + type.getName());
        }
        return index;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return binders.get(viewType).createViewHolder(parent.getContext(), parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ItemHolder holder, int position) {
        // The holder's view type picks the same binder that created it. The unchecked cast relies
        // on register having paired each class with a binder that accepts it.
        ItemBinder<Object> binder = (ItemBinder<Object>) binders.get(holder.getItemViewType());
        binder.bind(holder, items.get(position));
    }
}
