/*
 * Callback type that the binders take for row clicks; T is the bound item type.
 */
package lib.ui.kit.item;

import android.view.View;

/**
 * Called when a list row is clicked, with the row view, its adapter position and its item.
 */
@FunctionalInterface
public interface ItemClickListener<T> {

    void onItemClick(View view, int position, T item);
}
