/*
 * Lets the user switch fixed toolbar entries on or off, storing only the ids that are off.
 * populateItems builds the switches and loads the stored ids into offIds. Each tap flips one id in
 * offIds and writes the whole list to settings at once, and reset clears the stored ids and
 * rebuilds.
 */
package app.browser.menu;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.dialog.DialogBuilder;

import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.common.ui.item.ItemBinder;
import lib.ui.kit.item.ItemClickListener;
import lib.ui.kit.item.SwitchBinder;
import lib.ui.kit.item.SwitchItem;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.IntArrayUtils;
import lib.ui.kit.toolbar.ToolbarMenu;

import app.core.data.settings.AppSettingsHolder;
import app.browser.inject.FileRepositoryProvider;
import app.browser.common.util.ToolbarUtils;
import app.browser.common.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import mark.vib.R;

public class MenuSelectFragment extends BaseFragment {

    public AppSettingsHolder settings;
    public MultiTypeAdapter adapter;
    public List<SwitchItem> items;
    /**
     * Ids switched off, in tap order. This list, not the switch states, is what gets stored.
     */
    public List<Integer> offIds;

    /**
     * Clears the stored ids, then rebuilds the switches from what settings now return.
     */
    private void onResetConfirmed(View anchor, DialogBuilder.Result result) {
        settings.setToolbarIds(null);
        populateItems();
    }

    private void toggleItem(View anchor, int position, SwitchItem item) {
        int id = item.getId();
        // The Integer cast below selects List.remove(Object). Without it the int would be taken as
        // an index.
        if (offIds.contains(id))
            offIds.remove((Integer)id);
        else
            offIds.add(id);
        // ids kept in the list are the ones switched off
        item.setChecked(!offIds.contains(id));
        adapter.notifyItemChanged(position);
        // Saved on every tap. With offIds [7], tapping id 22 stores [7, 22], and tapping 7 next
        // stores [22].
        int[] ids = new int[offIds.size()];
        for (int i = 0; i < offIds.size(); i++) {
            ids[i] = offIds.get(i);
        }
        settings.setToolbarIds(ids);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before populateItems, which fills it from settings.
        offIds = new ArrayList<>();
        settings = FileRepositoryProvider.getSettings();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        items = new ArrayList<>();
        adapter = new MultiTypeAdapter(items);
        ItemBinder delegate = new SwitchBinder();
        // The cast gives the raw binder a typed listener, so toggleItem receives a SwitchItem.
        delegate.setOnItemClickListener((ItemClickListener<SwitchItem>) this::toggleItem);
        adapter.register(SwitchItem.class, delegate);
        recyclerView.setAdapter(adapter);
        populateItems();
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, R.string.str00cd);
        ToolbarMenu.Item item = new ToolbarMenu.Item(DimensionUtil.generateViewId(),
                0, null, getString(R.string.str002d));
        toolbar.addItem(item, this::showResetDialog);
    }

    /**
     * Fixed set of 13 ids in display order, all checked by default. Stored ids are unchecked.
     * Stored ids not in this set never enter offIds, so the next tap drops them from
     * settings.
     */
    public final void populateItems() {
        items.clear();
        // Display order is the order the switches are added here. Ids are not sorted.
        items.add(new SwitchItem(0, getString(R.string.str0025), true));
        items.add(new SwitchItem(1, getString(R.string.str0026), true));
        items.add(new SwitchItem(2, getString(R.string.str0039), true));
        items.add(new SwitchItem(6, getString(R.string.str002f), true));
        items.add(new SwitchItem(33, getString(R.string.str02d6), true));
        items.add(new SwitchItem(7, getString(R.string.str02b9), true));
        items.add(new SwitchItem(8, getString(R.string.str0029), true));
        items.add(new SwitchItem(22, getString(R.string.str0027), true));
        items.add(new SwitchItem(23, getString(R.string.str0020), true));
        items.add(new SwitchItem(29, getString(R.string.str0010), true));
        items.add(new SwitchItem(34, getString(R.string.str02ab), true));
        items.add(new SwitchItem(3, getString(R.string.str000e), true));
        items.add(new SwitchItem(31, getString(R.string.str0032), true));
        int[] toolbarIds = settings.getToolbarIds();
        // Cleared first so a reset or repeat call does not keep ids from the previous load.
        offIds.clear();
        for (SwitchItem item : items) {
            // Each switch is checked once, so an id listed twice in settings still enters offIds
            // only once.
            if (IntArrayUtils.contains(toolbarIds, item.getId())) {
                offIds.add(item.getId());
                item.setChecked(false);
            }
        }
        // Full refresh, since any switch may have changed.
        adapter.notifyDataSetChanged();
    }
}
