/*
 * Callbacks that an ObservableList calls after each change, with the index and item concerned.
 */
package i.a.x.y;

import java.util.List;

/** Hears of the changes of an {@link ObservableList}. */
public interface ListObserver<T> {
    void onReset(List<T> list);

    void onInserted(int index, T item);

    void onRemoved(int index, T item);

    void onChanged(int index, T item, Object payload);
}
