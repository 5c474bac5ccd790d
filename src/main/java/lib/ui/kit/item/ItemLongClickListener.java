/*
 * Callback type for row long-presses; T is the bound item type, and returning true reports the
 * press as handled.
 */
package lib.ui.kit.item;

import android.view.View;

/**
 * Called when a list row is long-pressed; returns whether the press was consumed.
 */
@FunctionalInterface
public interface ItemLongClickListener<T> {

    boolean onItemLongClick(View view, int position, T item);
}
