/*
 * Shows the top filter settings page as a list of up to five rows, each identified by a type
 * number that onItemClick switches on. Rows 3 and 4 open the filter editor and the subscription
 * list. Rows 1, 2 and 5 store the row's checked state in the injected AppSettingsHolder and redraw
 * that row. Toggling row 2 only sets needsRefresh; onPause then pushes the stored value to the
 * FilterEngine on a background thread. Row 1's subtitle, built from the stored filter count and
 * update time, is rebuilt on toggle and again whenever the page becomes visible.
 */
package app.subscriptions;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import d.h.c.FilterEngine;
import lib.common.ui.item.ItemAdapter;
import lib.common.ui.item.ItemModel;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.toolbar.ToolbarMenu;

import i.a.a0.i.AppComponent;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import app.core.data.settings.FilterSettings;
import app.main.data.prefs.SettingsTracker;
import app.browser.inject.FileRepositoryProvider;
import app.browser.common.util.AppInfo;
import i.a.x.h0.CommonUtils;
import i.a.x.h0.DeviceInfo;
import i.a.x.h0.ShortcutHelper;
import app.core.base.util.ThreadUtils;
import app.browser.common.util.ToolbarUtils;
import app.browser.common.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import mark.vib.R;

public class SubscriptionsFragment extends BaseFragment implements ItemAdapter.OnItemClickListener {

    /**
     * Source of every setting read and written here; the injection that fills it is requested in
     * onAttach.
     */
    public AppSettingsHolder settingsHolder;
    /**
     * Receives the acceptable-ads setting in savePref.
     */
    public FilterEngine filter;

    /**
     * Built in onViewCreated; showFilterCount relies on row 1 being its item at index 0.
     */
    public ItemAdapter adapter;

    /**
     * Set when row 2 is toggled, so onPause hands the setting to the filter engine.
     */
    public boolean needsRefresh = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<ItemModel> items = new ArrayList<>();

        // This one value drives both row 1's subtitle and its state.
        boolean enabled = this.settingsHolder.getSettings().isAdBlockEnabled();
        // The row 1 subtitle is a fixed text when filtering is off. When it is on, the text
        // carries the filter count and the formatted update time.
        String summary = !enabled ? this.getString(R.string.str00fc)
                : this.getString(R.string.str003f, this.settingsHolder.getFilterCount(), CommonUtils.formatTime(
                this.settingsHolder.getFilterUpdateTime()));

        // Added first, so it sits at adapter index 0, which showFilterCount reads.
        items.add(new ItemModel(1, getString(R.string.str007b), summary, enabled));

        boolean allowAll = this.settingsHolder.isAcceptableAdsAllowed();
        items.add(new ItemModel(2, this.getString(R.string.str0128),
                this.getString(R.string.str0129), allowAll));
        items.add(new ItemModel(3, this.getString(R.string.str00c8),
                this.getString(R.string.str00c9)));

        items.add(new ItemModel(4, getString(R.string.str0166),
                getString(R.string.str0167)));

        // Row 5 is added only when the feature flag is on and either the device or the app check
        // passes; otherwise the list has four rows.
        boolean shortcut = AppComponent.get().getFeatures().isEnabled();
        if ((DeviceInfo.isSupported() || AppInfo.isAvailable()) && shortcut) {
            boolean autoUpdate = this.settingsHolder.getSettings().isAutoUpdate();

            ItemModel model = new ItemModel(5, this.getString(R.string.str0144),
                    this.getString(R.string.str0145), shortcut && ShortcutHelper.canOpen());
            // Shown as checked only when auto-update is stored as on as well.
            model.setChecked(autoUpdate && shortcut);

            items.add(model);
        }

        this.adapter = new ItemAdapter(items);
        this.adapter.setOnItemClickListener(this);

        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        // With no item animator, the row redraws from notifyItemChanged happen without change
        // animations.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void setupToolbar(ToolbarMenu menu) {
        super.setupToolbar(menu);
        ToolbarUtils.setTitle(menu, R.string.str007b);
    }

    @Override
    public void onItemClick(View view, int position, ItemModel item) {
        Class target;

        // Rows 3 and 4 return before notifyItemChanged because opening a page leaves the row as it
        // was; unknown types return the same way.
        switch (item.getType()) {
            case 3:
                target = FilterEditorFragment.class;

                FragmentHelper.open(this, target);
                return;
            case 4:
                target = SubscriptionsListFragment.class;

                FragmentHelper.open(this, target);
                return;
            case 2:
                // The engine itself is not updated here; onPause does it once, from the stored
                // value.
                this.needsRefresh = true;

                this.settingsHolder.setAcceptableAdsAllowed(item.isChecked());

                break;
            case 5:
                FilterSettings filterSettings = this.settingsHolder.getFilterSettings();
                // The row's checked state is saved first, and the saved value is then passed to
                // ShortcutHelper.open.
                filterSettings.setValue(item.isChecked());

                this.settingsHolder.saveFilterSettings(filterSettings);

                ShortcutHelper.open(requireActivity(), filterSettings.getValue(), false);
                break;
            case 1:
                AppSettings settings = this.settingsHolder.getSettings();
                settings.setAdBlockEnabled(item.isChecked());

                this.settingsHolder.saveSettings(settings);

                SettingsTracker.get().setChanged(true);

                // Same subtitle rule as in onViewCreated, so a toggle updates the text without
                // rebuilding the list.
                String summary = item.isChecked() ? this.getString(R.string.str003f, this
                        .settingsHolder.getFilterCount(), CommonUtils.formatTime(this.settingsHolder.getFilterUpdateTime(
                )))
                        : this.getString(R.string.str00fc);
                item.setSummary(summary);
                break;
            default:
                return;
        }

        // Redraws only the clicked row.
        this.adapter.notifyItemChanged(position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection is requested before onViewCreated reads settingsHolder.
        FileRepositoryProvider.init(context).injectSettings(this);
    }

    /**
     * Back from the filter editor or the subscriptions, row 1 shows the filter count that their
     * saves leave: those are queued on the same background thread before this page is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ThreadUtils.runAsync(() -> ThreadUtils.runOnUi(this, this::showFilterCount));
        }
    }

    private void showFilterCount() {
        // Position 0 is row 1; an unchecked row keeps its fixed off text.
        ItemModel row = this.adapter.getItem(0);
        if (row.isChecked()) {
            row.setSummary(this.getString(R.string.str003f, this.settingsHolder.getFilterCount(),
                    CommonUtils.formatTime(this.settingsHolder.getFilterUpdateTime())));
            this.adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onPause() {
        // Queued off the main thread because savePref calls into the filter engine.
        if (this.needsRefresh) ThreadUtils.runAsync(this::savePref);

        super.onPause();
    }

    private void savePref() {
        // Reads the current stored value, so several toggles before a pause end in one call with
        // the final state.
        boolean value = this.settingsHolder.isAcceptableAdsAllowed();
        this.filter.setOptionEnabled(value);
    }
}
