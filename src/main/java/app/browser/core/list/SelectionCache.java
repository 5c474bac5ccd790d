/*
 * Keeps one label per adapter row, made by the labeler as rows arrive. For a position it tells
 * whether that row opens or closes its section by comparing it with its neighbours. Callers must
 * mirror every insert and removal here, because positions are the adapter's positions and rows are
 * only ever added at the end.
 */
package app.browser.core.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Groups the rows of a list into labelled sections (for example by day) for a section header
 * decoration. It holds one section label per row, kept in step with the adapter: rebuilt from the
 * whole list, or changed row by row.
 */
public class SelectionCache {

    private final List<String> labels = new ArrayList<>();
    private DateSectionLabeler labeler;

    /** Sets what turns a row's key into its section label. */
    public void setLabeler(DateSectionLabeler labeler) {
        // Set it before rebuild or add, because labels already stored are not recomputed.
        this.labeler = labeler;
    }

    /** Takes the sections of a new list; key gives each item's section key. */
    public <T> void rebuild(List<T> items, Function<? super T, ?> key) {
        labels.clear();
        for (T item : items) {
            labels.add(label(key.apply(item)));
        }
    }

    /** Adds a row with the given key at the end. */
    public void add(long key) {
        // The long is boxed to a Long, which is a Number, so the labeler treats it as a time.
        labels.add(label(key));
    }

    public void removeAt(int position) {
        labels.remove(position);
    }

    /** The row's place in its section, or null for a position outside the list. */
    public SelectionItem sectionAt(int position) {
        if (position < 0 || position >= labels.size()) {
            return null;
        }
        String label = labels.get(position);
        // Example: with labels [Today, Today, Yesterday], position 0 is first, position 1 is last
        // of Today, and position 2 is both first and last.
        boolean first = position == 0 || !label.equals(labels.get(position - 1));
        boolean last = position == labels.size() - 1 || !label.equals(labels.get(position + 1));
        return new SelectionItem(label, first, last);
    }

    private String label(Object key) {
        // Without a labeler the key's string form is the label, so numeric keys show as raw
        // milliseconds.
        return labeler != null ? labeler.getLabel(key) : String.valueOf(key);
    }
}
