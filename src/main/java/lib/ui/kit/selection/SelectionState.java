/*
 * Keeps the selected positions in a TreeSet, so they stay unique and sorted; getSelectedPositions
 * and move rely on both. Every mutator that changes the set's size calls notifyCount once.
 * setActive reports the mode, and when it turns the mode off it empties the set without a count
 * callback. Listeners are called over a copy of the list, so a listener may add or replace
 * listeners during a callback. move renumbers after a drag but fires nothing, since the count
 * stays the same.
 */
package lib.ui.kit.selection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Multi-selection of a list: whether selection mode is on, and which positions are selected.
 * Listeners hear of every change of the count and of the mode. Leaving selection mode clears the
 * selection.
 */
public class SelectionState {

    /** Hears of the selection; each page overrides the callbacks it needs. */
    public interface Listener {
        default void onCountChanged(int count) {
        }

        default void onActiveChanged(boolean active) {
        }
    }

    private final TreeSet<Integer> selected = new TreeSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private boolean active;

    /**
     * Replaces all current listeners with this one; addListener keeps the existing ones instead.
     */
    public void setListener(Listener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    // Selection mode.

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        // Setting the current mode again does nothing, so listeners hear only real changes.
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (!active) {
            selected.clear();
        }
        // Iterating a copy avoids a ConcurrentModificationException when a listener changes the
        // listener list.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onActiveChanged(active);
        }
    }

    // Positions.

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    /** Selects or deselects one position; true when that changed it. */
    public boolean setSelected(int position, boolean select) {
        // TreeSet add and remove report whether the set changed, so selecting an already selected
        // position fires nothing.
        boolean changed = select ? selected.add(position) : selected.remove(position);
        if (changed) {
            notifyCount();
        }
        return changed;
    }

    public void toggle(int position) {
        // The new value always differs from the old, so toggle always notifies.
        setSelected(position, !isSelected(position));
    }

    public void clear() {
        if (!selected.isEmpty()) {
            selected.clear();
            notifyCount();
        }
    }

    /** Selects the positions from start up to, not including, end. */
    public void selectRange(int start, int end) {
        setRange(start, end, true);
    }

    /** Deselects the positions from start up to, not including, end. */
    public void deselectRange(int start, int end) {
        setRange(start, end, false);
    }

    public void select(int[] positions) {
        setAll(positions, true);
    }

    public void deselect(int[] positions) {
        setAll(positions, false);
    }

    private void setRange(int start, int end, boolean select) {
        // Comparing sizes before and after gives at most one notification for the whole range, and
        // none when every position already had the wanted state; start >= end does nothing.
        int before = selected.size();
        for (int i = start; i < end; i++) {
            if (select) {
                selected.add(i);
            } else {
                selected.remove(i);
            }
        }
        if (selected.size() != before) {
            notifyCount();
        }
    }

    private void setAll(int[] positions, boolean select) {
        // Duplicate positions in the array are harmless, and at most one notification is sent for
        // the whole array.
        int before = selected.size();
        for (int position : positions) {
            if (select) {
                selected.add(position);
            } else {
                selected.remove(position);
            }
        }
        if (selected.size() != before) {
            notifyCount();
        }
    }

    /**
     * Follows a row that moved from one position to another: the rows between shift by one and
     * the moved row keeps its state.
     */
    public void move(int from, int to) {
        // Example: moving 2 to 5 with {1,2,3,5} selected removes 2, shifts 3 and 5 down to 2 and
        // 4, keeps 1, then adds 5, giving {1,2,4,5}.
        boolean wasSelected = selected.remove(from);
        // The result goes into a new set, because changing a TreeSet while iterating it throws.
        TreeSet<Integer> moved = new TreeSet<>();
        for (int position : selected) {
            if (from < to && position > from && position <= to) {
                moved.add(position - 1);
            } else if (from > to && position >= to && position < from) {
                moved.add(position + 1);
            } else {
                moved.add(position);
            }
        }
        if (wasSelected) {
            moved.add(to);
        }
        // The mapping is one-to-one, so the count is unchanged and no notification is needed.
        selected.clear();
        selected.addAll(moved);
    }

    // Counts and positions.

    public int getCount() {
        return selected.size();
    }

    /**
     * The selected positions in order: highest first when descending (so rows can be removed one
     * by one without shifting the ones still to come), else lowest first.
     */
    public int[] getSelectedPositions(boolean descending) {
        int[] positions = new int[selected.size()];
        // Descending order turns {1,4,7} into [7,4,1]; ascending order gives [1,4,7].
        Iterator<Integer> it = descending ? selected.descendingIterator() : selected.iterator();
        for (int i = 0; it.hasNext(); i++) {
            positions[i] = it.next();
        }
        return positions;
    }

    /**
     * Hands the current selection count to the listeners, after a change or, from a page, again
     * after the list got new items.
     */
    public void notifyCount() {
        int count = selected.size();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onCountChanged(count);
        }
    }
}
