/*
 * Shows the labels as radio rows, checking those at the given positions, through
 * MultiChoiceAdapter.row. It handles no taps and never changes selected, so the marks stay where
 * they were given.
 */
package app.ui.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import lib.ui.kit.util.IntArrayUtils;

/**
 * A list that marks the current choice; a tap reports the row to the dialog's listener, which
 * decides what it means, so the mark itself does not move.
 */
public class SingleChoiceAdapter extends BaseAdapter {

    private final List<String> items;
    private final int[] selected;

    public SingleChoiceAdapter(List<String> items, int[] selected, boolean multiChoice) {
        this.items = new ArrayList<>(items);
        // The positions are copied in, and getSelected copies them out, so neither the caller nor
        // a receiver can change the marks.
        this.selected = selected == null ? new int[0] : selected.clone();
    }

    public int[] getSelected() {
        return selected.clone();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Always radio rows, yet any number of the given positions show checked.
        return MultiChoiceAdapter.row(convertView, parent, false, items.get(position),
                IntArrayUtils.contains(selected, position));
    }
}
