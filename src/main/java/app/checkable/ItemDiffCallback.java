/*
 * Tells a list diff whether two rows are the same entry and whether a row needs rebinding.
 * CheckableItem gets its own rules, and every other type is left to ListDiffCallback.
 */
package app.checkable;

import lib.core.data.model.entity.Entity;
import lib.common.ui.list.ListDiffCallback;
import lib.core.util.ObjectUtils;

import java.util.List;

public class ItemDiffCallback extends ListDiffCallback {

    public ItemDiffCallback(List<?> oldItems, List<?> newItems) {
        super(oldItems, newItems);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        Object oldItem = oldList.get(oldPosition);
        Object newItem = newList.get(newPosition);
        // Rows of different classes never match, which also keeps the casts below from failing.
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        } else if (oldItem instanceof CheckableItem) {
            CheckableItem oldCheckable = (CheckableItem) oldItem;
            if (oldCheckable.isEnabled() != ((CheckableItem) newItem).isEnabled()) {
                return false;
            }

            Entity old = oldCheckable.getItem();
            Entity current = ((CheckableItem) newItem).getItem();
            // Compares exactly the state that bind draws: the enabled flag, checked, disabled,
            // title and summary. A change in any other entity field does not cause the row to
            // rebind.
            return old.isChecked() == current.isChecked() &&
                    old.isDisabled() == current.isDisabled() &&
                    ObjectUtils.areEqual(old.getTitle(), current.getTitle()) &&
                    ObjectUtils.areEqual(old.getSummary(), current.getSummary());
        }

        return super.areContentsTheSame(oldPosition, newPosition);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        Object oldItem = oldList.get(oldPosition);
        Object newItem = newList.get(newPosition);
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        } else if (oldItem instanceof CheckableItem) {
            // Identity rests on the entity id alone. An entry whose check state or title changed
            // is still the same row, so it is updated in place rather than removed and reinserted.
            return ((CheckableItem) oldItem).getItem().getId()
                    == ((CheckableItem) newItem).getItem().getId();
        }

        return super.areItemsTheSame(oldPosition, newPosition);
    }

}
