/*
 * Shows a global JavaScript switch, an add-rule row, and per-domain allowed and blocked lists
 * backed by SiteRulesViewModel. The view model is fetched in onCreate through ViewModelProvider
 * scoped to the fragment, so it outlives view recreation. onViewCreated registers one binder per
 * row type, observes the enabled and rules LiveData, then calls load. Each emission from either
 * LiveData rebuilds the whole list, and the other half of the state comes from the view model's
 * getters. Clicking the switch flips the global flag, the add row opens a host-entry dialog, and a
 * domain row opens a dialog that moves the domain between lists or deletes it.
 */
package app.domain.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.common.base.BaseFragment;
import app.browser.common.util.ToolbarUtils;
import app.browser.data.site.HostUtils;
import app.browser.inject.FileRepositoryProvider;
import app.core.domain.settings.model.SiteRules;
import app.core.graphics.DrawableUtils;

import lib.ui.kit.adapter.MultiTypeAdapter;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.item.ActionItem;
import lib.ui.kit.item.ActionItemBinder;
import lib.common.ui.item.ItemBinder;
import lib.common.ui.list.ListDiffCallback;
import lib.ui.kit.item.ItemClickListener;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.item.SwitchBinder;
import lib.ui.kit.item.SwitchItem;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.toolbar.ToolbarMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.vib.R;

public class SiteRulesFragment extends BaseFragment {
    public MultiTypeAdapter adapter;
    public SiteRulesViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this, FileRepositoryProvider.getViewModelFactory())
                .get(SiteRulesViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MultiTypeAdapter(Collections.emptyList());
        ItemBinder toggleItemBinder = new ToggleItemBinder();
        toggleItemBinder.setOnItemClickListener((ItemClickListener<ValueItem>) this::onDomainItemClick);
        adapter.register(ValueItem.class, toggleItemBinder);
        ItemBinder actionItemBinder = new ActionItemBinder();
        actionItemBinder.setOnItemClickListener((ItemClickListener<ActionItem>) this::onActionItemClick);
        adapter.register(ActionItem.class, actionItemBinder);
        adapter.register(SectionItem.class, new SectionBinder());
        ItemBinder switchBinder = new SwitchBinder();
        switchBinder.setOnItemClickListener((ItemClickListener<SwitchItem>) this::onToggleClick);
        adapter.register(SwitchItem.class, switchBinder);
        recyclerView.setAdapter(adapter);
        observeData();
        viewModel.load();
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, getString(R.string.str0028));
    }

    public final void observeData() {
        viewModel.getEnabledData().observe(getViewLifecycleOwner(), this::onEnabledChanged);
        viewModel.getRulesData().observe(getViewLifecycleOwner(), this::onRulesChanged);
    }

    /**
     * This runs only once enabledData has a value. It starts empty, and LiveData does not call
     * observers until a value is set.
     */
    private void onEnabledChanged(Boolean isEnabled) {
        submitItems(buildItems(isEnabled, viewModel.getRules()));
    }

    private void onRulesChanged(SiteRules rules) {
        submitItems(buildItems(viewModel.isEnabled(), rules));
    }

    /**
     * Old items are read from the adapter before setItems swaps in the new list, so the diff
     * compares the previous and new states.
     */
    public final void submitItems(List<Object> items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                new ListDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        result.dispatchUpdatesTo(adapter);
    }

    public final void showAddRuleDialog() {
        // The global state is captured when the dialog opens and reused on confirm. Flipping the
        // switch afterwards does not change which list the new domain joins.
        boolean allowed = viewModel.isEnabled();
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0046)
                .setContent(getString(allowed ? R.string.str00f3 : R.string.str00f4))
                .addEditText("", "www.example.com", InputType.TYPE_CLASS_TEXT)
                .setNeutralButtonWithResult(android.R.string.ok,
                        (view, result) -> onAddRuleConfirmed(allowed, view, result))
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }

    private void onAddRuleConfirmed(boolean allowed, View view, DialogBuilder.Result result) {
        String rule = HostUtils.normalize(result.edits[0]);
        // The new rule is the opposite of the global setting. With JavaScript on, allowed is true
        // and the domain is stored as blocked (isAllowed false); with it off, the domain is stored
        // as allowed.
        viewModel.updateRule(rule, !allowed);
    }

    public final List<Object> buildItems(boolean isEnabled, SiteRules rules) {
        List<Object> items = new ArrayList<>();
        items.add(new SwitchItem(1, getString(R.string.str0028), isEnabled));
        items.add(new ActionItem(2,
                getString(R.string.str0046),
                DrawableUtils.getIcon(requireContext(),
                        R.drawable.draw001e,
                        R.string.str031f)));
        // Before load has run, rules is null and only the switch and add rows are shown.
        if (rules == null) {
            return items;
        }
        if (rules.getAllowedDomains() != null && !rules.getAllowedDomains().isEmpty()) {
            items.add(new SectionItem(getString(R.string.str0228)));
            for (String domain : rules.getAllowedDomains()) {
                // Domain rows use the domain's hashCode as id. The title carries the domain
                // itself, which onDomainItemClick passes on to showRuleDialog.
                items.add(new ValueItem(domain.hashCode(), domain));
            }
        }
        if (rules.getBlockedDomains() != null && !rules.getBlockedDomains().isEmpty()) {
            // The blocked section's header depends on the global switch: str0224 while JavaScript
            // is on, str013d while it is off.
            items.add(new SectionItem(getString(isEnabled ? R.string.str0224 : R.string.str013d)));
            for (String domain : rules.getBlockedDomains()) {
                items.add(new ValueItem(domain.hashCode(), domain));
            }
        }
        return items;
    }

    private void onDomainItemClick(View v, int position, ValueItem item) {
        showRuleDialog(item.getTitle());
    }

    private void onActionItemClick(View v, int position, ActionItem item) {
        showAddRuleDialog();
    }

    private void onToggleClick(View v, int position, SwitchItem item) {
        // Sends the inverted state without changing the item. The switch redraws once enabledData
        // emits and onEnabledChanged rebuilds the list.
        viewModel.setEnabled(!item.isChecked());
    }

    public final void showRuleDialog(final String domain) {
        if (domain == null || domain.isEmpty()) {
            return;
        }
        String title = HostUtils.displayName(domain);
        String[] items = new String[] {
                getString(R.string.str0228),
                getString(R.string.str0224)
        };
        // Index 0 is the allowed entry and 1 the blocked entry, matching the order of the items
        // array and the position check in onRuleTypeSelected.
        int selected = viewModel.isRuleEnabled(domain) ? 0 : 1;
        DialogBuilder.create(requireContext())
                .setTitle(title)
                .setSingleChoiceItems(items, selected, (parent, view, position, id) ->
                        onRuleTypeSelected(domain, parent, view, position, id))
                .setNeutralButtonWithResult(android.R.string.ok, null)
                .setNegativeButton(R.string.str0013, view -> onDeleteRuleClick(domain, view))
                .show();
    }

    private void onRuleTypeSelected(String domain, AdapterView<?> parent, View view,
                                    int position, long id) {
        // Picking an entry saves immediately through updateRule. Position 0 stores the domain as
        // allowed and 1 stores it as blocked.
        viewModel.updateRule(domain, position == 0);
    }

    private void onDeleteRuleClick(String domain, View v) {
        viewModel.removeRule(domain);
    }
}
