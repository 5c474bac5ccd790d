/*
 * Manages the filter subscriptions held in items. They are shown after two fixed rows, an
 * update-frequency row and a section header, so the subscription at items index i is adapter
 * position i + 2. Adding, editing, removing and downloading rebuild the rows with buildItems and
 * apply them through refreshList's DiffUtil pass, while a toggle redraws just its row. Those same
 * changes set changed, and flushChanges then saves a copy of items through the FilterEngine on a
 * background thread, both at the end of a bulk update and on pause. processing keeps bulk updates
 * from overlapping, and indexOfSubscription finds entries by URL, ignoring case.
 */
package app.subscriptions;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import d.h.c.FilterEngine;
import d.h.c.c.Subscription;
import d.h.c.d.FilterLoader;
import d.h.c.d.SubscriptionParser;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.common.ui.item.ItemBinder;
import lib.ui.kit.item.ItemClickListener;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.item.ToggleItemBinder;
import lib.ui.kit.item.ValueItem;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.toolbar.ToolbarMenu;
import app.url.UrlTools;

import app.core.data.settings.AppSettingsHolder;
import app.browser.inject.FileRepositoryProvider;
import lib.common.ui.list.ListDiffCallback;
import lib.ui.kit.item.ItemLongClickListener;
import i.a.m0.t7.SubscriptionBinder;
import app.core.graphics.DrawableUtils;
import app.browser.common.rx.LifecycleTransformers;
import i.a.x.h0.AssetUtils;
import i.a.x.h0.FileUtils;
import app.core.base.util.ThreadUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.browser.common.util.ToolbarUtils;
import app.browser.common.base.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mark.vib.R;

public class SubscriptionsListFragment extends BaseFragment {

    /**
     * Holds the update interval and update time under the "filter_subscriptions" key, plus the
     * acceptable-ads setting.
     */
    public AppSettingsHolder settingsHolder;

    /**
     * Source of the saved subscriptions and target of every save.
     */
    public FilterEngine filterEngine;

    /**
     * Model list in display order; buildItems turns it into the adapter rows.
     */
    public List<Subscription> items;
    public MultiTypeAdapter adapter;

    /**
     * Set by every edit and download; only flushChanges clears it, when it schedules a save.
     */
    public boolean changed = false;
    /**
     * True from the start of updateAllSubscriptions until onUpdateDone.
     */
    public boolean processing = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before loadSubscriptions fills it.
        this.items = new ArrayList<>();

        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty, so the first refreshList diffs against nothing and inserts every row.
        this.adapter = new MultiTypeAdapter(Collections.emptyList());

        // item types registry
        ItemBinder updateFrequency = new ToggleItemBinder();
        // Clicks on value rows go to onSectionClick, which dispatches on the row's type.
        updateFrequency.setOnItemClickListener((ItemClickListener<ValueItem>) (itemView, position, model) -> this.onSectionClick(
                itemView, position, model));
        this.adapter.register(ValueItem.class, updateFrequency);

        SectionBinder sectionHeader = new SectionBinder();
        this.adapter.register(SectionItem.class, sectionHeader);

        ItemBinder subBinder = new SubscriptionBinder();
        // A tap toggles the subscription; a long press opens its action menu.
        subBinder.setOnItemClickListener((ItemClickListener<Subscription>) (itemView, position, model) -> this.toggleSubscription(itemView, position, model));
        subBinder.setOnItemLongClickListener((ItemLongClickListener<Subscription>) (itemView, position, model) -> this.showItemMenu(itemView, position, model));
        this.adapter.register(Subscription.class, subBinder);

        this.recyclerView.setAdapter(this.adapter);

        // Runs after the binders are registered, so every row type it builds has a binder.
        this.loadSubscriptions();
    }

    public final void loadSubscriptions() {
        this.items.clear();

        // With no saved subscriptions in the engine, the defaults parsed from bundled assets are
        // shown instead; they are saved only once an edit sets changed.
        if (this.filterEngine.isEmpty()) {
            List<Subscription> parsed = SubscriptionParser.parse(FileUtils.getDataDir(this.requireContext()), AssetUtils
                    .getDefaults(this.requireContext()));

            this.items.addAll(parsed);
        } else this.items.addAll(this.filterEngine.load());

        this.refreshList(this.buildItems());
    }

    @Override
    public void setupToolbar(ToolbarMenu menu) {
        super.setupToolbar(menu);
        ToolbarUtils.setTitle(menu, R.string.str0166);

        ToolbarMenu.Item addItem = ToolbarMenu.Item.of(DrawableUtils.getIcon(requireContext(), R.drawable.draw001e,
                R.string.str031f),
                this.getString(R.string.str0022));
        menu.addItem(addItem, this::onAddClick);

        ToolbarMenu.Item updateItem = new ToolbarMenu.Item(DimensionUtil.generateViewId(), 0,
                null, this.getString(R.string.str03c6));
        menu.addItem(updateItem, this::onRefreshClick);
    }

    private void onAddClick(View view) {
        this.showAddSubscriptionPicker();
    }

    public final Observable<Integer> updateSingle(Subscription item) {
        // Emits a single index, computed on the IO scheduler.
        return Observable.just(item)
                .map(this::updateAndGetIndex).subscribeOn(Schedulers.io());
    }

    private Integer updateAndGetIndex(Subscription target) {
        // Downloads into the subscription's own file. Only on success is FilterLoader.update
        // called and the index looked up again by URL, since the list position may have moved; -1
        // marks a failure.
        if (FilterLoader.download(target.getUrl(), target.getFilePath())) {
            FilterLoader.update(target);
            return this.indexOfSubscription(target.getUrl());
        }

        return -1;
    }

    private void onRefreshClick(View view) {
        this.updateAllSubscriptions();
    }

    public final void updateAllSubscriptions() {
        // A second refresh while an update is running is ignored.
        if (this.processing) return;

        this.processing = true;

        List<Subscription> actives = new ArrayList<>();
        for (Subscription value : this.items)
            // discards the disabled subscriptions
            if (value.isEnabled()) actives.add(value);

        // With no enabled subscription, the flag is reset and nothing is recorded or downloaded.
        if (actives.size() == 0) {
            this.processing = false;
            return;
        }

        // The time is recorded when the run starts, before any download finishes.
        this.settingsHolder.setTime("filter_subscriptions", System.currentTimeMillis());
        // The engine call is kept off the main thread.
        if (this.settingsHolder.isAcceptableAdsAllowed()) ThreadUtils.runAsync(() -> this.filterEngine.setOptionEnabled(true));

        Toasts.toast(this.requireContext(), R.string.str0117);

        // flatMap subscribes to each updateSingle on IO, so downloads may overlap and results
        // arrive in completion order. The filter drops failed ones (-1), and completion calls
        // onUpdateDone.
        Observable.fromIterable(actives).flatMap(this::updateSingle)
                .filter(code -> code >= 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this))
                .subscribe(this::onUpdateResult, common.log.Logger::debug,
                        this::onUpdateDone);
    }

    /**
     * Runs on the main thread once per successful download.
     */
    private void onUpdateResult(Integer value) {
        this.changed = true;

        this.refreshList(this.buildItems());
        // The updated entry is the object the diff compares with itself, so its row is redrawn here.
        this.adapter.notifyItemChanged(value + 2);
    }

    private void onUpdateDone() {
        // The toast appears whenever anything is unsaved, including edits made before this update.
        if (this.changed) Toasts.toast(this.requireContext(), R.string.str03c7);

        // The downloaded state is saved once, after all downloads have finished.
        this.flushChanges();

        this.processing = false;
    }

    private boolean isNotSubscribed(Subscription subscription) {
        // Relies on List.contains, and so on Subscription's equals.
        return !this.items.contains(subscription);
    }

    public final void showAddSubscriptionPicker() {
        // The defaults are parsed again each time the picker opens; with no scheduler, parsing and
        // filtering run on the calling thread.
        List<Subscription> list = SubscriptionParser.parse(FileUtils.getDataDir(this.requireContext()), AssetUtils
                .getDefaults(this.requireContext()));

        Observable.fromIterable(list)
                .filter(this::isNotSubscribed)
                .toList()
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(this::chooseSubscription, common.log.Logger::debug);
    }

    private void chooseSubscription(List<Subscription> list) {
        int count = list.size();

        if (count == 0) {
            // When no default is left to add, the custom URL dialog opens directly.
            this.showUrlDialog(-1, null);
            return;
        }

        // One extra slot for the custom-URL entry. Example: 3 unsubscribed defaults give an array
        // of 4, with titles at 0 to 2 and the custom entry at 3.
        String[] items = new String[count + 1];

        for (int index = 0; index < count; index++) items[index] = list.get(index).getTitle();

        items[count] = this.getString(R.string.str00cb);

        DialogBuilder.create(this.requireContext()).setTitle(R.string.str0041)
                .setItemsWithClick(items,
                        (parent, itemView, position, id) -> onPickSubscription(count, list, parent, itemView, position, id))
                .show();
    }

    private void onPickSubscription(int count,
                                    List<Subscription> list,
                                    AdapterView parent,
                                    View itemView,
                                    int position,
                                    long id) {
        // A position equal to count is the custom entry, which opens the dialog as a new
        // subscription.
        if (position >= count) {
            this.showUrlDialog(-1, null);
        } else {
            Subscription subscription = list.get(position);
            // The picked default is appended as parsed, keeping its file path.
            this.items.add(subscription);

            this.refreshList(this.buildItems());
            this.changed = true;
        }
    }

    public final void toggleSubscription(View itemView, int position, Subscription model) {
        this.changed = true;

        // Flipped in place: the diff would compare the object with itself, so the row is redrawn
        // by position instead.
        model.setEnabled(!model.isEnabled());

        this.adapter.notifyItemChanged(position);
    }

    public final boolean showItemMenu(View itemView, int position, Subscription model) {
        // The five labels are in the same order as cases 0 to 4 in onSubscriptionAction.
        DialogBuilder.create(this.requireContext()).setItemsWithClick(new String[]{getString(
                R.string.str002b), getString(R.string.str03c6), getString(R.string.str0018),
                getString(R.string.str000e), getString(R.string.str0013)},
                (parent, view, which, id) -> onSubscriptionAction(model, position, parent, view, which, id)).showAnchored(itemView);

        return false;
    }

    private void onSubscriptionUpdated(Integer code) {
        // A failed download (-1) changes nothing.
        if (code < 0) return;

        this.changed = true;
        // refresh adapter list
        this.refreshList(this.buildItems());
        this.adapter.notifyItemChanged(code + 2);
    }

    private void onSectionClick(View itemView, int position, ValueItem model) {
        // Type 1 starts a bulk update; any other value row, such as the type 2 frequency row built
        // by buildItems, opens the frequency dialog.
        if (model.getType() == 1) {
            this.updateAllSubscriptions();
        } else this.showUpdateFrequencyDialog(model, position);
    }

    private void setUpdateFrequency(AdapterView parent, View view,
                                    int which,
                                    long id) {
        // update intervals in days
        int[] values = {0, 1, 3, 7, 15};

        // Example: which 2 selects 3 days, giving 3·24·60·60·1000 = 259,200,000 ms. The largest
        // choice, 15 days, is 1,296,000,000, which still fits in an int before widening to long;
        // which 0 stores 0.
        this.settingsHolder.setLong("filter_subscriptions", values[which] * 24 * 60 * 60 * 1000);
        // Rebuilt so the frequency row shows the new label.
        this.refreshList(this.buildItems());
    }

    private void onSubscriptionAction(Subscription model,
                                      int position,
                                      AdapterView parent,
                                      View view,
                                      int which,
                                      long id) {
        switch (which) {
            case 0: // details
                // Opens the detail page with the subscription's file path and title.
                FragmentHelper.openWithArgs(this, SubscriptionDetailFragment.class, SubscriptionDetailFragment
                        .newInstance(model.getFilePath(), model.getTitle()));

                break;
            case 1: // update
                Toasts.toast(this.requireContext(), R.string.str03cd);

                // Updates a single subscription; its result returns on the main thread to
                // onSubscriptionUpdated.
                this.updateSingle(model).observeOn(AndroidSchedulers.mainThread())
                        .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                        .subscribe(this::onSubscriptionUpdated, common.log.Logger::debug);

                break;
            case 2: // change url
                this.showUrlDialog(position, model);

                break;
            case 3: // copy url
                String url = model.getUrl();
                Toasts.copyText(this.requireContext(), url, R.string.str03a1);

                break;
            case 4: // delete
                // Falls back to the URL's hostname when there is no title.
                String title = model.getTitle() != null ? model.getTitle() :
                        UrlTools.instance.getHostname(model.getUrl());
                String message = this.getString(R.string.str00e3, title);

                // Removal happens only after the user confirms.
                Toasts.confirm(this.requireContext(), R.string.str0013, message,
                        (dialog, result) -> removeSubscription(model, dialog, result));

                break;
        }
    }

    private void removeSubscription(Subscription model,
                                    View dialog,
                                    DialogBuilder.Result result) {
        // Looked up again by URL at confirmation time, as the list may have changed since the menu
        // opened; a missing entry ends quietly.
        int index = this.indexOfSubscription(model.getUrl());
        if (index < 0) return;

        // 1. remove
        this.items.remove(index);
        // 2. delete matching file
        FileUtils.delete(model.getFilePath());

        // 3. notify
        this.changed = true;

        this.refreshList(this.buildItems());
    }

    public final void refreshList(List<Object> newItems) {
        // The diff is computed against the rows the adapter still holds, before setItems replaces
        // them; row identity comes from ListDiffCallback.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback(this.adapter.getItems(),
                newItems));

        this.adapter.setItems(newItems);
        result.dispatchUpdatesTo(this.adapter);

        // The list is empty only when items is empty, since the fixed rows are added only
        // alongside subscriptions.
        setEmpty(newItems.isEmpty());
    }

    public final List<Object> buildItems() {
        List<Object> source = new ArrayList<>();

        // The fixed rows exist only when there is at least one subscription, which is where the +2
        // offset used elsewhere comes from.
        if (!this.items.isEmpty()) {
            // filter update frequency
            ValueItem updateFrequency = new ValueItem(2, this.getString(R.string
                    .str03c8),
                    ThemeColors.getArrayItem(this.requireContext(),
                            R.array.array0009, this.getUpdateFrequencyIndex
                                    ()));
            // Its label is taken from array0009 at getUpdateFrequencyIndex, the same array the
            // frequency dialog offers.
            source.add(0, updateFrequency);

            SectionItem external = new SectionItem(this.getString(R.string.str0166));
            source.add(1, external);
        }

        source.addAll(this.items);

        return source;
    }

    public final int getUpdateFrequencyIndex() {
        long interval = this.settingsHolder.getLong("filter_subscriptions");
        int[] values = {0, 1, 3, 7, 15};

        int selected = 0;
        final int count = 5;

        // Keeps the last preset that does not exceed the stored interval. Example: 5 days
        // (432,000,000 ms) passes 0, 1 and 3 but not 7, so the index is 2; anything below 1 day
        // gives 0.
        for (int index = 0; index < count; index++) if (interval >= values[index] * 24 * 60 * 60 * 1000)
            selected = index;

        return selected;
    }

    public final void flushChanges() {
        // changes are saved in non-UI thread
        if (this.changed) {
            // Cleared before scheduling, so another call without new edits does not save again.
            this.changed = false;

            // The thread saves a copy, so edits made meanwhile do not change the list it reads.
            final List<Subscription> saved = new ArrayList<>(this.items);
            // The save runs off the main thread.
            ThreadUtils.runAsync(() -> this.saveSubscriptions(saved));
        }
    }

    public final void showUpdateFrequencyDialog(ValueItem source,
                                                int position) {
        // Preselects the current choice; a pick is handled by setUpdateFrequency.
        DialogBuilder.create(this.requireContext()).setTitle(R.string.str03c8)
                .setSingleChoiceItemsRes(R.array.array0009,
                        this.getUpdateFrequencyIndex(),
                        (parent, view, which, id) -> setUpdateFrequency(parent, view, which, id)).show();
    }

    public final void showUrlDialog(int position, Subscription subscription) {
        boolean added = position >= 0 && subscription != null;
        String value = added ? subscription.getUrl() : "https://";

        DialogBuilder.create(this.requireContext())
                .setTitle(added ? R.string.str0122 : R.string.str0041)
                .addEditText(1, value, R.string.str018f, 3)
                .setCanceledOnTouchOutside(false).setPositiveButtonWithResult(android.R.string.ok, (view, result) -> applyEditedSubscription(subscription,
                        !added, view, result))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void applyEditedSubscription(Subscription subscription,
                                         boolean isNew,
                                         View view,
                                         DialogBuilder.Result result) {
        // Text of the single edit field added in showUrlDialog.
        String input = result.edits[0];

        // Unparsable input shows a toast and changes nothing.
        if (!UrlTools.instance.isParsable(input)) {
            Toasts.toast(this.requireContext(), R.string.str03d6);
        } else {
            String prev = subscription == null ? null : subscription.getUrl();
            // Normalized before the duplicate check, so the check uses the form that will be
            // stored.
            String next = UrlTools.instance.normalizeUrl(input, null);

            // Matches against every entry, ignoring case, including the one being edited.
            int pos = this.indexOfSubscription(next);
            if (pos >= 0) {
                // already in the list
                Toasts.toast(this.requireContext(), R.string.str0164);
            } else {
                // prev is null for a new entry, so index is -1 and the entry is appended.
                int index = this.indexOfSubscription(prev);

                if (isNew) {
                    subscription = new Subscription();
                    // A new subscription gets its own download file, named by a random UUID plus
                    // ".txt".
                    subscription.setFilePath(FileUtils.createFile(this.requireContext(), UUID.randomUUID() + ".txt"));
                }

                subscription.setUrl(next);

                // An edited subscription keeps its position; a new one goes at the end.
                if (index < 0) this.items.add(subscription);
                else this.items.set(index, subscription);

                this.refreshList(this.buildItems());
                // An edited entry is the same object on both sides of the diff: its row is redrawn here.
                if (index >= 0) this.adapter.notifyItemChanged(index + 2);

                this.changed = true;
            }
        }
    }

    public final int indexOfSubscription(String url) {
        // Returns -1 for a null or empty URL, otherwise the first entry whose URL matches ignoring
        // case.
        if (url == null || url.isEmpty()) return -1;

        final int count = this.items.size();

        for (int index = 0; index < count; index++) {
            Subscription entry = this.items.get(index);

            if (url.equalsIgnoreCase(entry.getUrl())) return index;
        }

        return -1;
    }

    private void saveSubscriptions(List<Subscription> saved) {
        // Runs on the background thread that flushChanges schedules, with its copy of the list.
        this.filterEngine.saveSubscriptions(saved);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection is requested before onViewCreated uses filterEngine.
        FileRepositoryProvider.init(context).injectSubscriptions(this);
    }

    @Override
    public void onPause() {
        // Pending edits are queued for saving whenever the page is paused, so leaving the page
        // keeps them.
        this.flushChanges();

        super.onPause();
    }
}
