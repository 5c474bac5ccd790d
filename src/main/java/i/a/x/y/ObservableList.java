/*
 * Wraps an ArrayList and, after each change, tells every registered observer in the order the
 * observers were added.
 */
package i.a.x.y;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that tells its observers of each change. getItems hands out the list itself (kept in
 * place on every change), so an adapter may show it directly.
 */
public class ObservableList<T> {

    private final List<T> items = new ArrayList<>();
    private final List<ListObserver<T>> observers = new ArrayList<>();

    public void addListener(ListObserver<T> observer) {
        // Observers are never removed, and an observer added twice is told twice.
        observers.add(observer);
    }

    public List<T> getItems() {
        return items;
    }

    public T get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * An out-of-range index throws from the list before any observer hears of the change.
     */
    public void add(int index, T item) {
        items.add(index, item);
        for (ListObserver<T> observer : observers) {
            observer.onInserted(index, item);
        }
    }

    public void removeAt(int index) {
        T item = items.remove(index);
        for (ListObserver<T> observer : observers) {
            observer.onRemoved(index, item);
        }
    }

    /**
     * Copies the elements of newItems, so later changes to that list don't show here. Passing
     * getItems() itself would clear it before the copy and leave the list empty.
     */
    public void replaceItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        for (ListObserver<T> observer : observers) {
            // Observers get the live list, not a copy.
            observer.onReset(items);
        }
    }

    public void update(int index, T item, Object payload) {
        // set replaces the element in place. The payload is passed to observers untouched, to
        // describe what changed.
        items.set(index, item);
        for (ListObserver<T> observer : observers) {
            observer.onChanged(index, item, payload);
        }
    }
}
