/*
 * Holds a copy of the labels and a parallel array of check flags seeded from the given positions.
 * bind attaches the adapter to a ListView and updates the flags on each tap before passing the tap
 * on. getSelected reads the flags back. The static row helper builds the platform check-list rows
 * and is reused by SingleChoiceAdapter.
 */
package app.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A check list. In multi-choice mode a tap toggles the row; in single-choice mode it selects the
 * row alone. Rows keep their state through {@link #getSelected()}.
 */
public class MultiChoiceAdapter extends BaseAdapter {

    private final List<String> items;
    /**
     * One flag per item, the same length as items and fixed at construction.
     */
    private final boolean[] checked;
    private final boolean multiChoice;

    public MultiChoiceAdapter(List<String> items, int[] checkedItems, boolean multiChoice) {
        this.items = new ArrayList<>(items);
        this.checked = new boolean[items.size()];
        this.multiChoice = multiChoice;
        if (checkedItems != null) {
            for (int position : checkedItems) {
                // Out-of-range positions are ignored and duplicates just set the flag again; a
                // null array leaves every row unchecked.
                if (position >= 0 && position < checked.length) {
                    checked[position] = true;
                }
            }
        }
    }

    public boolean isMultiChoice() {
        return multiChoice;
    }

    /** Positions of the checked rows, lowest first. */
    public int[] getSelected() {
        // Two passes: the first counts to size the array, the second fills it in order, so
        // {false,true,false,true} gives [1,3].
        int count = 0;
        for (boolean b : checked) {
            if (b) {
                count++;
            }
        }
        int[] selected = new int[count];
        int i = 0;
        for (int position = 0; position < checked.length; position++) {
            if (checked[position]) {
                selected[i++] = position;
            }
        }
        return selected;
    }

    /** Shows the rows in listView; a tap updates the state first, then reaches clickListener. */
    public void bind(ListView listView, AdapterView.OnItemClickListener clickListener,
                     AdapterView.OnItemLongClickListener longClickListener) {
        listView.setAdapter(this);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (multiChoice) {
                checked[position] = !checked[position];
            } else {
                // Single choice clears every other row, so at most one row stays checked, and
                // tapping the checked row keeps it checked.
                for (int i = 0; i < checked.length; i++) {
                    checked[i] = i == position;
                }
            }
            // The flags change before the listener runs, so a listener that calls getSelected
            // already sees the new state.
            notifyDataSetChanged();
            if (clickListener != null) {
                clickListener.onItemClick(parent, view, position, id);
            }
        });
        // A null long-click listener clears any earlier one.
        listView.setOnItemLongClickListener(longClickListener);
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
        return row(convertView, parent, multiChoice, items.get(position), checked[position]);
    }

    /** A check-list row (box or radio) showing text, reusing convertView when it is one. */
    static View row(View convertView, ViewGroup parent, boolean multiChoice, String text, boolean checked) {
        // A recycled row is reused as it is, keeping its box or radio; the mode is fixed per
        // adapter, so rows of one list always match.
        CheckedTextView row = convertView instanceof CheckedTextView ? (CheckedTextView) convertView
                : (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(multiChoice
                        ? android.R.layout.simple_list_item_multiple_choice
                        : android.R.layout.simple_list_item_single_choice, parent, false);
        row.setText(text);
        row.setChecked(checked);
        return row;
    }
}
