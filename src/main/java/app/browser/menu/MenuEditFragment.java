/*
 * Lets the user pick which menu entries are visible, and their order, on a five-column grid. The
 * items list shared with the adapter is laid out as a header, the visible entries, a second
 * header, then the hidden entries. Taps move an entry across the second header and drags reorder
 * it, and both update its added flag. loadItems builds the list from settings, and saveMenus
 * writes it back on pause or hide.
 */
package app.browser.menu;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.core.browser.items.MenuItem;
import app.ui.dialog.DialogBuilder;

import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.IntArrayUtils;
import lib.ui.kit.toolbar.ToolbarMenu;

import app.core.data.settings.AppSettingsHolder;
import app.browser.inject.FileRepositoryProvider;
import app.browser.common.util.ToolbarUtils;
import app.browser.common.base.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import common.log.Logger;

import mark.vib.R;

public class MenuEditFragment extends BaseFragment {

    public AppSettingsHolder settings;
    public MultiTypeAdapter adapter;
    /**
     * Order matters here. findHeaderIndex finds the second header by scanning from index 1, and
     * every move keeps both headers in place.
     */
    public List<Object> items;
    /**
     * Set by the ItemTouchHelper callback while a holder is selected, so toggleItem can ignore
     * taps mid-drag.
     */
    public boolean dragging;

    /**
     * Clears both stored id lists, then rebuilds the grid from what settings now return. Nothing
     * is saved until the next pause or hide.
     */
    private void onResetConfirmed(View anchor, DialogBuilder.Result result) {
        settings.setVisibleMenuIds(null);
        settings.setHiddenMenuIds(null);
        loadItems();
    }

    private void toggleItem(View anchor, int position, MenuItemWrapper item) {
        // Taps mid-drag, without a valid position, or while the list animates are ignored.
        if (dragging || position < 0 || DimensionUtil.isAnimating(recyclerView))
            return;
        // the item with id 10 always stays in the visible section
        if (item.getId() == 10)
            return;
        MenuItemWrapper wrapper = (MenuItemWrapper)items.remove(position);
        // The header is looked up after the removal, so a visible entry goes to the top of the
        // hidden section and a hidden one to the end of the visible section. With [H, A, B, H2,
        // C], tapping A at 1 gives [H, B, H2, A, C], and tapping C at 4 gives [H, A, B, C, H2].
        int index = findHeaderIndex();
        if (wrapper.isAdded())
            index++;
        wrapper.setAdded(!wrapper.isAdded());
        items.add(index, wrapper);
        adapter.notifyItemMoved(position, index);
    }

    private void showResetDialog(View anchor) {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0295)
                .setContentText(R.string.str00fa)
                .setNeutralButtonWithResult(R.string.str002d, this::onResetConfirmed)
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden)
            saveMenus();
    }

    @Override
    public void onPause() {
        saveMenus();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settings = FileRepositoryProvider.getSettings();

        // Five columns. The span lookup below lets headers fill a whole row while each entry takes
        // one cell.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 5);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                if (items.get(position) instanceof MenuItemWrapper)
                    return 1;
                return 5;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        items = new ArrayList<>();
        adapter = new MultiTypeAdapter(items);

        MenuItemDelegate itemDelegate = new MenuItemDelegate();
        itemDelegate.setOnItemClickListener(this::toggleItem);
        adapter.register(MenuItemWrapper.class, itemDelegate);

        adapter.register(SectionItem.class, new SectionBinder());
        adapter.register(HeaderItem.class, new HeaderDelegate());

        recyclerView.setAdapter(adapter);

        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                dragging = actionState != ItemTouchHelper.ACTION_STATE_IDLE;

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();
                // Refuses drops at position 0, above the first header, and drags that start on a
                // header.
                if (fromPos == toPos || toPos == 0 || !(items.get(fromPos) instanceof MenuItemWrapper))
                    return false;
                boolean fixed = ((MenuItemWrapper)items.get(fromPos)).getId() == 10;
                // The fixed entry may not be dropped on or below the second header.
                if (fixed && toPos >= findHeaderIndex())
                    return false;
                // Only the views move here. ItemTouchHelper then calls onMoved, which updates the
                // list itself.
                adapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                if (fromPos == toPos)
                    return;
                MenuItemWrapper wrapper = (MenuItemWrapper)items.remove(fromPos);
                items.add(toPos, wrapper);
                // The added flag follows the final position. With [H, A, H2, B], dragging B from 3
                // to 2 gives [H, A, B, H2]. The header is then at 3, so B becomes added.
                wrapper.setAdded(toPos < findHeaderIndex());
            }
        }).attachToRecyclerView(recyclerView);
        loadItems();
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, getString(R.string.str00ce));
        ToolbarMenu.Item item = new ToolbarMenu.Item(DimensionUtil.generateViewId(),
                0, null, getString(R.string.str002d));
        toolbar.addItem(item, this::showResetDialog);
    }

    /**
     * Copies icon and title from the factory item into a wrapper with the given added state.
     */
    public final MenuItemWrapper createMenuItem(int id, boolean added) {
        MenuItem item = MenuItemFactory.createMenuItem(requireContext(), id);
        return new MenuItemWrapper(id, item.getIcon(), item.getTitle(), added);
    }

    /**
     * Starts at 1 to skip the first header, so it returns the second header's index, or -1 if
     * there is none.
     */
    public final int findHeaderIndex() {
        int size = items.size();
        for (int index = 1; index < size; index++) {
            if (items.get(index) instanceof HeaderItem)
                return index;
        }
        return -1;
    }

    /**
     * Stored visible ids come first in stored order, then stored hidden ids, then any other known
     * ids, sorted ascending and hidden. Unknown ids are skipped. With known {1, 2, 3, 4}, visible
     * [3, 9] and hidden [2], the list becomes header, 3, header, 2, 1, 4.
     */
    public final void loadItems() {
        items.clear();
        items.add(new HeaderItem(getString(R.string.str0193)));
        Set<Integer> menuIds = MenuItemFactory.getVisibleMenuIds();
        int[] vids = settings.getVisibleMenuIds();
        for (int vid : vids) {
            if (menuIds.contains(vid)) {
                // Removing the id means a repeated id, or one in both lists, is placed only once.
                menuIds.remove(vid);
                items.add(createMenuItem(vid, true));
            }
        }

        items.add(new HeaderItem(getString(R.string.str0192)));

        int[] hids = settings.getHiddenMenuIds();
        for (int hid : hids) {
            if (menuIds.contains(hid)) {
                menuIds.remove(hid);
                items.add(createMenuItem(hid, false));
            }
        }

        if (menuIds.size() > 0) {
            int size = menuIds.size();
            int[] rest = new int[size];
            int index = 0;
            Iterator<Integer> iterator = menuIds.iterator();
            while (iterator.hasNext()) {
                int id = iterator.next();
                rest[index] = id;
                index++;
            }

            Arrays.sort(rest);
            for (index = 0; index < size; index++) {
                items.add(createMenuItem(rest[index], false));
            }
        }

        adapter.notifyDataSetChanged();
    }

    public final void saveMenus() {
        // Walks the list in display order, so positions become the stored order. Headers are
        // skipped and the fixed entry is always written as visible.
        Logger.log("save menus");
        List<Integer> visibles = new ArrayList<>();
        List<Integer> hiddens = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof MenuItemWrapper) {
                MenuItemWrapper wrapper = (MenuItemWrapper)item;
                boolean fixed = wrapper.getId() == 10;
                if (fixed || wrapper.isAdded()) {
                    visibles.add(wrapper.getId());
                } else {
                    hiddens.add(wrapper.getId());
                }
            }
        }
        settings.setVisibleMenuIds(IntArrayUtils.toIntArray(visibles));
        settings.setHiddenMenuIds(IntArrayUtils.toIntArray(hiddens));
    }
}
