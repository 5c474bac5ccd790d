/*
 * Base class for list-style settings pages built on BaseFragment's recyclerView. onViewCreated
 * builds a MultiTypeAdapter that has one binder for ValueItem rows and one for CheckableItem rows,
 * then calls refresh(). refresh() asks the subclass's buildRows for a new list each time and
 * redraws the whole list. Subclasses override buildRows, onRowClick and onRowChecked, plus
 * getTitleRes, which the toolbar reads.
 */
package app.backup;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.browser.common.base.BaseFragment;
import app.browser.common.util.ToolbarUtils;
import app.checkable.CheckableItem;
import app.checkable.CheckableItemAdapter;
import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.toolbar.ToolbarMenu;

/**
 * The way the small settings pages are built: a title, and the rows of buildRows (ValueItem rows,
 * and CheckableItem rows with a check box). A click on a row goes to onRowClick, a check box to
 * onRowChecked; refresh() shows the rows again. A page without rows shows the empty text.
 */
public abstract class SettingsPageFragment extends BaseFragment {

    /**
     * Created in onViewCreated, so it is null before then, and refresh() must not run until the
     * view exists.
     */
    protected MultiTypeAdapter adapter;

    protected abstract int getTitleRes();

    /**
     * Returns a new, empty list by default. A page that keeps this default always shows the empty
     * text.
     */
    protected List<Object> buildRows() {
        return new ArrayList<>();
    }

    protected void onRowClick(ValueItem row) {
    }

    protected void onRowChecked(CheckableItem row, boolean checked) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new MultiTypeAdapter(new ArrayList<>());
        // ToggleItemBinder hands back the clicked ValueItem, so the subclass sees the row object
        // and not just its position.
        adapter.register(ValueItem.class, new ToggleItemBinder((v, position, row) -> onRowClick(row)));
        CheckableItemAdapter checkBinder = new CheckableItemAdapter();
        // The binder's listener reports the row together with its new checked state. This forwards
        // both to onRowChecked, with the arguments reordered to (row, checked).
        checkBinder.setListener((v, position, checked, row) -> onRowChecked(row, checked));
        adapter.register(CheckableItem.class, checkBinder);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // Fills the list for the first time, after the adapter has been attached.
        refresh();
    }

    /**
     * Replaces every row and calls notifyDataSetChanged, so the list is redrawn without any diff.
     * Being final, subclasses cannot skip the empty-state update.
     */
    public final void refresh() {
        adapter.setItems(buildRows());
        adapter.notifyDataSetChanged();
        // Every call re-checks the empty text, so a page whose rows go away shows the empty text
        // again.
        setEmpty(adapter.getItemCount() == 0);
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        ToolbarUtils.setTitle(toolbar, getTitleRes());
    }
}
