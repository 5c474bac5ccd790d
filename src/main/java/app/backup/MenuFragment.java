/*
 * Lists the main settings categories and opens the matching fragment when a row is tapped.
 * buildItems produces ValueItem rows with ids, and openSetting maps those ids to fragment classes.
 * updateItems diffs each new list against the one on screen so changes animate. Five quick taps on
 * the toolbar title flip the stored hidden option and rebuild the list, which adds or removes the
 * engine settings row.
 */
package app.backup;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DiffUtil;

import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.common.ui.list.ListDiffCallback;
import lib.common.ui.item.ItemBinder;
import lib.ui.kit.item.ItemClickListener;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.toolbar.ToolbarMenu;
import lib.ui.kit.util.FragmentHelper;

import app.browser.account.AccountSettingsFragment;
import app.domain.settings.SettingsFragment;
import app.browser.checkable.MediaSettingsFragment;
import app.browser.common.base.BaseFragment;
import app.browser.common.util.ToolbarUtils;
import app.core.data.settings.AppSettingsHolder;
import app.browser.data.settings.HiddenOptions;
import app.browser.inject.FileRepositoryProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.vib.R;

public class MenuFragment extends BaseFragment {
    public AppSettingsHolder settings;
    public MultiTypeAdapter adapter;
    /**
     * These two fields keep the title-tap sequence between taps, and they last only as long as
     * this fragment instance.
     */
    public long lastClickTime = 0L;
    public int clickCount = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // settings has to be set here before buildItems runs, because it reads the hidden option.
        settings = FileRepositoryProvider.getSettings();

        // The adapter starts empty, so the first updateItems call shows every row as an insertion.
        adapter = new MultiTypeAdapter(Collections.emptyList());
        ItemBinder binder = new ToggleItemBinder();
        binder.setOnItemClickListener((ItemClickListener<ValueItem>) (v, position, data) -> onSettingSelected(v, position, data));
        adapter.register(ValueItem.class, binder);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        updateItems(buildItems());
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        ToolbarUtils.setTitle(toolbar, R.string.str02cd);

        // When the title view is absent, the tap sequence is simply unavailable.
        View titleView = toolbar.findViewById(ToolbarMenu.TITLE_ID);
        if (titleView != null) {
            titleView.setOnClickListener(v -> onTitleTapped(v));
        }
    }

    private void onSettingSelected(View v, int position, ValueItem data) {
        openSetting(data);
    }

    // Five quick taps on the toolbar title toggle the hidden option
    private void onTitleTapped(View v) {
        // elapsedRealtime is monotonic, so changes to the wall clock cannot disturb the sequence.
        // Each tap within 500 ms of the previous one adds to the count, and a slower tap restarts
        // it at 1. Taps at 0, 400, 800, 1200 and 1600 ms reach 5.
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 500L) {
            clickCount++;
        } else {
            clickCount = 1;
        }
        lastClickTime = now;

        if (clickCount == 5) {
            HiddenOptions setting = settings.getHiddenOptions();
            setting.setEnabled(!setting.isEnabled());
            // The option is written back, so the engine row keeps its visibility on later visits.
            settings.setHiddenOptions(setting);
            // Resetting to 0 means another five quick taps are needed to flip the option again.
            clickCount = 0;
            updateItems(buildItems());
        }
    }

    public final List<Object> buildItems() {
        List<Object> items = new ArrayList<>();
        items.add(new ValueItem(1, getString(R.string.str02d1)));
        items.add(new ValueItem(8, getString(R.string.str02d5)));
        items.add(new ValueItem(2, getString(R.string.str02d3)));
        items.add(new ValueItem(3, getString(R.string.str02cf)));
        items.add(new ValueItem(9, getString(R.string.str02d4)));
        HiddenOptions setting = settings.getHiddenOptions();
        if (setting.isEnabled()) {
            items.add(new ValueItem(12, getString(R.string.str0146)));
        }

        items.add(new ValueItem(5, getString(R.string.str02ce)));
        return items;
    }

    public final void openSetting(ValueItem setting) {
        // Ids with no case leave cls null, so the tap is ignored.
        Class cls = null;
        int id = setting.getId();
        if (id == 1) {
            cls = BackupSettingsFragment.class;
        } else if (id == 2) {
            cls = PrivacySettingsFragment.class;
        } else if (id == 3) {
            cls = app.subscriptions.SubscriptionsFragment.class;
        } else if (id == 9) {
            cls = MediaSettingsFragment.class;
        } else if (id == 10) {
            cls = SettingsFragment.class;
        } else if (id == 5) {
            cls = AboutFragment.class;
        } else if (id == 12) {
            cls = WebEngineSettingsFragment.class;
        } else if (id == 11) {
            cls = SandboxSettingsFragment.class;
        } else if (id == 8) {
            cls = AccountSettingsFragment.class;
        }

        if (cls != null) {
            FragmentHelper.open(this, cls);
        }
    }

    public final void updateItems(List<Object> items) {
        // Guards against calls that arrive before onViewCreated has created the adapter.
        if (adapter == null) return;

        // The diff is computed against the old items before setItems replaces them. Dispatching it
        // afterwards lets the adapter bind the new data at the changed positions.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }
}
