/*
 * Lists items from a ListViewModel that is shared with the parent fragment, and supports
 * multi-selection with deletion. onCreate obtains the view model; onCreateView builds a top bar
 * (cancel, count, templates, add), an empty view and a RecyclerView; onViewCreated connects a
 * SelectionState, a SwipeHelper and the adapter, then starts observing items, reload events and
 * back events. A long press enters selection mode: the cancel button appears, the templates button
 * hides, the add button becomes delete and paging is turned off. Leaving the mode undoes all of
 * this. Outside selection mode, a tap opens the item by setting its id and moving to page 1. The
 * firstLoad flag ties a refresh in onResume to scrolling to the top on the next delivered list.
 */
package app.chat.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.builder.ViewBuilder;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.selection.SelectionState;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import kit.ui.core.util.LayoutDirection;

import lib.common.ui.list.ListDiffCallback;
import app.chat.adapter.ItemBinder;
import app.browser.common.base.BaseFragment;
import app.browser.common.swipe.SwipeCallback;
import app.browser.common.swipe.SwipeHelper;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.util.AccessibilityUtils;
import app.ui.tabs.ScrollRecyclerView;
import app.data.model.ListItem;
import app.browser.inject.FileRepositoryProvider;
import app.core.graphics.DrawableUtils;

import mark.vib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectableListFragment extends BaseFragment {

    public RecyclerView recyclerView;
    public SwipeHelper swipeHelper;
    public MultiTypeAdapter adapter;

    public TextView emptyView;
    public ImageView cancelButton;
    public TextView countView;
    public ImageView templateButton;
    public ImageView addButton;

    /**
     * Obtained in onCreate from the parent fragment's ViewModelProvider, so it outlives this
     * fragment's view.
     */
    public ListViewModel viewModel;
    /**
     * A new SelectionState is created in each onViewCreated, so a rebuilt view never inherits an
     * earlier selection.
     */
    public SelectionState selection;

    /**
     * Starts true, so the first onResume refreshes and the first delivered list scrolls to the
     * top.
     */
    public boolean firstLoad = true;


    private void setupCancelButton(ImageView button) {
        AccessibilityUtils.styleIconButton(button);
        button.setImageDrawable(DrawableUtils.getIcon(requireContext(),
                R.drawable.draw002a, R.string.str0322));
        button.setOnClickListener(v -> onCancelClick(v));
        button.setVisibility(View.GONE);
    }

    private void setupCountView(TextView view) {
        EditTextStyler.applyTextColor(view);
        EditTextStyler.setTextSize(view, AnimUtils.getTitleTextSize(requireContext()));
        view.setSingleLine();
        view.setText(R.string.str037e);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        EditTextStyler.applyFont(view);
    }

    private void setupTemplateButton(ImageView button) {
        AccessibilityUtils.styleIconButton(button);
        button.setImageDrawable(DrawableUtils.getIcon(requireContext(),
                R.drawable.draw008e, R.string.str036c));
        button.setOnClickListener(v -> onTemplateClick(v));
    }

    private void setupAddButton(ImageView button) {
        AccessibilityUtils.styleIconButton(button);
        button.setImageDrawable(DrawableUtils.getIcon(requireContext(),
                R.drawable.draw001e, R.string.str031f));
        button.setOnClickListener(v -> onAddClick(v));
    }


    /**
     * The binder calls this while binding rows. Outside selection mode no row is drawn as
     * selected, even if SelectionState still has positions marked.
     */
    private boolean isItemSelected(int position) {
        return selection.isActive()
                && selection.isSelected(position);
    }

    /**
     * In selection mode a tap toggles the row. Clearing the last selected row leaves the mode, and
     * onActiveChanged then redraws every row, so only a nonzero count needs this single row
     * updated.
     */
    private void onItemClick(View view, int position, ListItem item) {
        if (selection.isActive()) {
            selection.toggle(position);
            if (selection.getCount() == 0)
                selection.setActive(false);
            else
                adapter.setItemSelected(position, selection.isSelected(position));
        } else {
            viewModel.setCurrentId(item.getId());
            viewModel.setPage(1);
        }
    }

    /**
     * Enters selection mode if it is not active yet, then lets swipeHelper start a drag selection
     * from this row; returning true consumes the long press, so no click follows.
     */
    private boolean onItemLongClick(View view, int position, ListItem item) {
        if (!selection.isActive())
            selection.setActive(true);
        swipeHelper.startSelection(true, position);
        return true;
    }

    /**
     * The ids were captured when the dialog opened, so positions that change later do not affect
     * which items are deleted; the dialog view and result are not used.
     */
    private void onDeleteConfirmed(String[] ids, View dialog, DialogBuilder.Result confirm) {
        selection.setActive(false);
        viewModel.delete(ids);
    }


    /**
     * Exactly one of the list and the empty view is visible. scrollToPosition(0) runs only on the
     * first load after creation or after a reload event.
     */
    private void onItemsLoaded(List<ListItem> items) {
        // The list and the empty view are switched only after submitItems has updated the adapter.
        submitItems(toObjectList(items));
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        if (firstLoad) {
            firstLoad = false;
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Re-arms firstLoad, so the next onResume refreshes and the next delivered list triggers
     * scrollToPosition(0) again.
     */
    private void onReloadRequested(Void unused) {
        firstLoad = true;
    }

    /**
     * Only page 0 is handled. While selecting, it ends selection instead of navigating back.
     */
    private void onBackEvent(Integer page) {
        if (page.intValue() != 0)
            return;
        if (selection.isActive())
            selection.setActive(false);
        else
            viewModel.navigateBack();
    }

    private void onCancelClick(View view) {
        selection.setActive(false);
    }

    private void onTemplateClick(View view) {
        viewModel.showPanel(1);
    }

    /**
     * While selecting, the add button acts as delete; its icon and description are swapped in
     * onActiveChanged. Otherwise it clears the current id and returns to page 1.
     */
    private void onAddClick(View view) {
        if (selection.isActive())
            showDeleteDialog();
        else {
            viewModel.setCurrentId(null);
            viewModel.setPage(1);
        }
    }


    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // ViewModelProvider returns the same ListViewModel for the same owner, so every fragment
        // built on requireParentFragment() shares this instance.
        viewModel = new ViewModelProvider(requireParentFragment(), FileRepositoryProvider.getViewModelFactory()).get(ListViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout root = new ViewBuilder<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .apply(t -> t.setOrientation(LinearLayout.VERTICAL))
                .build();
        // Elevation keeps the bar visually above the list that scrolls below it.
        final LinearLayout bar = new ViewBuilder<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(-1, -2))
                .elevation(1, 7)
                .apply(t -> t.setOrientation(LinearLayout.HORIZONTAL))
                .build();
        cancelButton = new ViewBuilder<>(new ImageView(requireContext()),
                new FrameLayout.LayoutParams(-2, -2))
                .width(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0005))
                .height(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0004))
                .padding(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0002))
                .marginStart(1, 3)
                .backgroundResource(R.drawable.draw000e)
                .contentDescription(android.R.string.cancel)
                .apply(this::setupCancelButton)
                .build();
        // A width of 0 with weight 1 lets the count take all the space between the buttons, and
        // setupCountView ellipsizes text that does not fit.
        countView = new ViewBuilder<>(new TextView(requireContext()),
                new LinearLayout.LayoutParams(0, -2))
                .layoutGravity(Gravity.CENTER_VERTICAL)
                .marginStart(1, 16)
                .weight(1.0F)
                .apply(this::setupCountView)
                .build();
        templateButton = new ViewBuilder<>(new ImageView(requireContext()),
                new FrameLayout.LayoutParams(-2, -2))
                .width(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0005))
                .height(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0004))
                .padding(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0002))
                .marginEnd(1, 3)
                .backgroundResource(R.drawable.draw000e)
                .contentDescription(R.string.str005d)
                .apply(this::setupTemplateButton)
                .build();
        addButton = new ViewBuilder<>(new ImageView(requireContext()),
                new FrameLayout.LayoutParams(-2, -2))
                .width(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0005))
                .height(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0004))
                .padding(DimenUtils.getDimensionPixelSize(requireContext(), R.dimen.dimen0002))
                .marginEnd(1, 3)
                .backgroundResource(R.drawable.draw000e)
                .contentDescription(R.string.str020d)
                .apply(this::setupAddButton)
                .build();
        recyclerView = new ViewBuilder<>(new ScrollRecyclerView(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .build();

        // Starts hidden; onItemsLoaded makes it visible only when the delivered list is empty.
        emptyView = AccessibilityUtils.createEmptyView(requireContext());
        EditTextStyler.applyFont(emptyView);
        emptyView.setVisibility(View.GONE);

        // Order matters in this horizontal bar: cancel, then the stretching count, then
        // templates and add at the end.
        bar.addView(cancelButton);
        bar.addView(countView);
        bar.addView(templateButton);
        bar.addView(addButton);
        root.addView(bar);
        root.addView(emptyView);
        root.addView(recyclerView);
        return root;
    }

    /**
     * The diff is computed against the adapter's old items before setItems replaces them, and
     * updates are dispatched only after the new list is in place, because the notifications make
     * the adapter rebind from its current items.
     */
    public final void submitItems(List<Object> newList) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new ListDiffCallback(adapter.getItems(), newList));
        adapter.setItems(newList);
        result.dispatchUpdatesTo(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only while firstLoad is set. After a list arrives, coming back to this screen
        // does not refresh until a reload event sets the flag again.
        if (firstLoad)
            viewModel.refresh();
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        selection = new SelectionState();
        selection.setListener(new SelectionState.Listener() {
            @Override
            public void onCountChanged(int count) {
                // While selecting, the title area shows only the number of selected rows.
                countView.setText(String.valueOf(count));
            }

            @Override
            public void onActiveChanged(boolean enabled) {
                // Entering the mode notifies the view model and shows the current count at once.
                // Leaving it rebinds every row with a false payload so highlights clear, and
                // restores the title text.
                if (enabled) {
                    viewModel.onSelectionStarted();
                    onCountChanged(selection.getCount());
                } else {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), false);
                    countView.setText(R.string.str037e);
                }
                // Paging stays off for as long as selection mode is active.
                viewModel.setPagingEnabled(!enabled);
                templateButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
                cancelButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
                // Animates the bar while the cancel and templates buttons appear or disappear.
                DimensionUtil.animateLayout((ViewGroup) countView.getParent(), true);
                addButton.setImageDrawable(DrawableUtils.getIcon(requireContext(),
                        enabled ? R.drawable.draw002e : R.drawable.draw001e,
                        enabled ? R.string.str0324 : R.string.str031f));
                addButton.setContentDescription(
                        getString(enabled ? R.string.str0013 : R.string.str0213));
            }
        });

        swipeHelper = new SwipeHelper(requireContext(), new SwipeCallback() {
            @Override
            public boolean isSelected(int position) {
                return selection.isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean selected) {
                // The row is rebound only when SelectionState reports that the state actually
                // changed, so repeated drag events over the same row cause no extra updates.
                if (selection.setSelected(position, selected))
                    adapter.setItemSelected(position, selected);
            }

            @Override
            public boolean canSelect(int position) {
                // Drag selection works only in selection mode; onItemLongClick turns the mode on
                // before calling startSelection.
                return selection.isActive();
            }
        });
        // The 48dp swipe offset is negated in right-to-left layouts, so the gesture follows the
        // reading direction.
        swipeHelper.setSwipeOffset(DimensionUtil.dp(requireContext(), LayoutDirection.isRtl(requireContext()) ? -48.0F : 48.0F));
        recyclerView.addOnItemTouchListener(swipeHelper);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        AccessibilityUtils.applyListStyle(recyclerView);
        AccessibilityUtils.disableOverScroll(recyclerView);

        // The adapter starts empty, so the first submitItems diff consists only of inserts.
        adapter = new MultiTypeAdapter(Collections.emptyList());
        ItemBinder binder = new ItemBinder();
        binder.setSelectedPredicate(i -> isItemSelected(i));
        binder.setOnItemClickListener((view, pos, item) -> onItemClick(view, pos, item));
        binder.setOnItemLongClickListener((view, pos, item) -> onItemLongClick(view, pos, item));
        // ListItem is the only registered type, and submitItems is fed from toObjectList, so the
        // cast in showDeleteDialog holds.
        adapter.register(ListItem.class, binder);
        recyclerView.setAdapter(adapter);

        observeViewModel();
    }

    /**
     * Copies the items into a new List<Object> owned by the adapter; the list passed in is not
     * modified.
     */
    public final List<Object> toObjectList(List<ListItem> items) {
        List<Object> result = new ArrayList<>();
        result.addAll(items);
        return result;
    }

    public final void showDeleteDialog() {
        int[] positions = selection.getSelectedPositions(true);
        // With no selected rows the method returns without showing a dialog.
        if (positions.length == 0)
            return;

        String[] ids = new String[positions.length];
        String[] titles = new String[positions.length];

        for (int i = 0; i < positions.length; i++) {
            // Positions index the adapter's current list, so they must still match the rows that
            // were selected.
            ListItem item = (ListItem) adapter.getItems().get(positions[i]);
            ids[i] = item.getId();
            titles[i] = item.getTitle();
        }

        // One selected row is named by its title; for more rows the message takes the count
        // instead, for example 3 rows gives str00e4 with 3.
        String message = positions.length == 1 ? getString(R.string.str00e3, titles[0]) :
                getString(R.string.str00e4, positions.length);

        // Cancel has no listener, so dismissing the dialog leaves selection mode and the selected
        // rows unchanged.
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0013)
                .setContent(message)
                .setPositiveButtonWithResult(android.R.string.ok,
                        (v, r) -> onDeleteConfirmed(ids, v, r))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void observeViewModel() {
        // All three observers are bound to the view lifecycle, so they are removed when the view
        // is destroyed and a rebuilt view does not receive each event twice.
        viewModel.getItems().observe(getViewLifecycleOwner(), i -> onItemsLoaded(i));
        viewModel.getReloadEvent().observe(getViewLifecycleOwner(), i -> onReloadRequested(i));
        viewModel.getBackEvent().observe(getViewLifecycleOwner(), i -> onBackEvent(i));
    }
}
