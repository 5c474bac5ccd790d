/*
 * Lists saved tabs newest first, grouped by date, and lets the user search them, delete one or
 * clear all of them. Picked tab ids are returned to the parent fragment. The store is injected in
 * onCreate, and onViewCreated builds the adapter and the date header decoration, then loads every
 * tab. The search box calls search after a debounce. Each load runs on an io thread and ends in
 * showAllItems or showSearchResults, which sort the list and rebuild dateGrouper before handing it
 * to the adapter, so section lookups match adapter positions. Picks are collected in tabs and
 * selectedTab and sent as the "restore_tabs" fragment result in onStop.
 */
package app.browser.share;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.core.list.DateSectionLabeler;
import app.browser.core.list.SelectionCache;
import app.browser.common.base.BaseEditorFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.browser.common.rx.TextChangeObservables;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.util.AccessibilityUtils;
import app.browser.core.util.Favicons;
import app.browser.common.util.ToolbarUtils;
import app.browser.core.util.UrlActions;
import app.ui.tabs.ScrollRecyclerView;
import app.browser.data.tabs.SavedTab;
import app.browser.data.tabs.SavedTabStore;
import app.core.graphics.DrawableUtils;
import app.browser.inject.FileRepositoryProvider;
import app.backup.MenuFragment;

import common.log.Logger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mark.vib.R;

import lib.ui.kit.builder.ViewBuilder;
import app.ui.dialog.DialogBuilder;
import lib.common.ui.list.SimpleAdapter;
import lib.ui.kit.holder.ItemHolder;
import app.browser.core.list.SelectionItem;
import lib.core.ui.list.ListItemView;
import toolkit.android.ui.recycler.decoration.SectionHeaderDecoration;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import lib.kit.common.util.StringUtils;
import lib.ui.kit.util.ThemeColors;
import kit.base.ui.widget.ActionBarView;
import kit.base.ui.widget.StickyHeaderLayout;
import lib.ui.kit.toolbar.ToolbarMenu;
import app.url.UrlResolver;

public class TabListFragment extends BaseEditorFragment {
    /**
     * Ids of picked tabs in the order they were picked, with no duplicates, because every add is
     * preceded by a remove or a contains check. The list is emptied after each result is sent.
     */
    public final List<String> tabs = new ArrayList<>();
    /**
     * The id to end up selected. It is set only when the user opens a tab, either by a click or
     * through menu entry 1.
     */
    public String selectedTab = null;
    /**
     * Holds one section entry per adapter position. It is rebuilt or trimmed whenever the adapter
     * list changes, because the header decoration and onItemRemoved look entries up by position.
     */
    public final SelectionCache dateGrouper = new SelectionCache();
    public EditText searchInput;
    public RecyclerView recyclerView;

    public SimpleAdapter<SavedTab> adapter;
    public StickyHeaderLayout stickyLayout;
    public ActionBarView.Action settingsAction;
    public ActionBarView.Action deleteAction;
    /**
     * Shown for tabs that have no favicon uri, and tinted once in onViewCreated.
     */
    public Drawable fallbackIcon;

    public ActionBarView actionBar;
    public View emptyView;
    /**
     * The empty state last applied by updateEmptyState. It starts as false, which matches the
     * visible list and hidden emptyView set in onCreateContentView.
     */
    public boolean emptyShown;

    /**
     * Assigned through injection in onCreate and used here only inside io-thread callables.
     */
    public SavedTabStore repository;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before onViewCreated starts the first load, since that load reads repository.
        FileRepositoryProvider.init(getContext()).inject(this);
    }

    @Override
    public void onStop() {
        // The result is sent only when at least one tab was picked, and each pick once. Sending it
        // in onStop also covers leaving through onBackPressed in openTab.
        if (!tabs.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putStringArray("tabs", tabs.toArray(new String[0]));
            bundle.putString("selected", selectedTab);
            this.getParentFragmentManager().setFragmentResult("restore_tabs", bundle);
            tabs.clear();
            selectedTab = null;
        }
        super.onStop();
    }

    /**
     * Loads every stored tab on an io thread and shows the list with showAllItems.
     * getViewLifecycleOwner is called here, so the view must exist when this is called.
     */
    public final void reloadAll() {
        Single.fromCallable(this::loadAllItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(this::showAllItems, Logger::error);
    }

    /**
     * Returns early when the state has not changed. For example, going from three items to none
     * hides the list, shows emptyView and disables the delete action.
     */
    public final void updateEmptyState(boolean isEmpty) {
        if (isEmpty == emptyShown) return;
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        }
        emptyShown = isEmpty;
        updateActions(isEmpty);

    }
    /**
     * Delete clears all tabs, so it is disabled while the list is empty.
     */
    public final void updateActions(boolean isEmpty) {
        deleteAction.setDisabled(isEmpty);
        actionBar.updateAction(deleteAction);
    }

    /**
     * A null or empty query shows the full list again; any other query asks the store for at most
     * 1024 matches.
     */
    public final void search(String query) {
        if (query == null || query.isEmpty()) {
            reloadAll();
            return;
        }
         Single.fromCallable(() -> searchItems(query))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(this::showSearchResults, Logger::error);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // The search box gets a start icon tinted with a theme colour, and a null drawable is
        // passed on without a tint.
        Drawable drawable = DrawableUtils.getIcon(getContext(), R.drawable.draw002a, R.string.str0322);
        if (drawable != null) {
            drawable.setColorFilter(ThemeColors.resolve(getContext(), R.attr.attr0022), PorterDuff.Mode.SRC_IN);
        }
        DimensionUtil.setStartDrawable(searchInput, drawable);
        // skip(1) drops the first emitted value, so the first load comes only from reloadAll
        // below. debounce waits for 100 ms without typing and emits on RxJava's computation
        // scheduler, which is why observeOn moves the result back to the main thread.
        TextChangeObservables.textChanges(searchInput)
                .skip(1L)
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(this::onSearchTextChanged, Logger::error);

        actionBar.setOnActionClickListener(this::onActionSelected);
        fallbackIcon = DrawableUtils.getIcon(getContext(), R.drawable.draw0052, R.string.str032f);
        DrawableUtils.tint(fallbackIcon, ThemeColors.resolve(view.getContext(), R.attr.attr0022));
        AccessibilityUtils.applyListStyle(recyclerView);
        AccessibilityUtils.applyPadding(recyclerView);
        dateGrouper.setLabeler(new DateSectionLabeler(getContext()));
        // The decoration asks dateGrouper for the section of each position, which is why
        // dateGrouper and the adapter must always change together.
        SectionHeaderDecoration decoration = new SectionHeaderDecoration(getContext(), dateGrouper::sectionAt);
        decoration.setHeaderColor(ThemeColors.resolve(getContext(), R.attr.attr0008));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with an empty list, which reloadAll at the end of this method fills.
        adapter = new SimpleAdapter<SavedTab>(ListItemView.layout(), new ArrayList<>()) {
            @Override
            public void onItemViewCreated(View item) {
                AccessibilityUtils.styleSecondary((TextView) item.findViewById(ListItemView.SUBTITLE));
            }

            @Override
            public void bind(ItemHolder holder, SavedTab tab, int position) {
                // Uses the favicon uri when Favicons returns one, and fallbackIcon otherwise.
                ImageView imageView = (ImageView) holder.findView(ListItemView.ICON);
                Uri iconUri = Favicons.getUri(TabListFragment.this.getContext(), tab.getUrl());
                if (iconUri == null) {
                    imageView.setImageDrawable(fallbackIcon);
                } else {
                    imageView.setImageURI(iconUri);
                }
                // Titles are cut to 256 characters, and an empty title is replaced by a
                // placeholder string.
                String title = StringUtils.truncate(tab.getTitle(), 256);
                if (StringUtils.isEmpty(title)) {
                    title = TabListFragment.this.getString(R.string.str03c5);
                }
                holder.setText(ListItemView.TITLE, title);
                holder.setText(ListItemView.SUBTITLE, UrlResolver.INSTANCE.displayUrl(tab.getUrl()));
            }
        };
        // A click opens the tab and a long press shows the item menu.
        adapter.setOnItemClickListener(this::openTab);
        adapter.setOnItemLongClickListener(this::showItemMenu);
        recyclerView.setAdapter(adapter);
        reloadAll();

    }

    @Override
    public View onCreateContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // A vertical container in which the sticky layout takes all spare height through weight 1
        // and the action bar sits below it.
        LinearLayout container = new ViewBuilder<>(new LinearLayout(getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .apply(v -> v.setOrientation(LinearLayout.VERTICAL))
        .build();

        stickyLayout = new ViewBuilder<>(new StickyHeaderLayout(getContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .weight(1.0f)
                        .apply(s -> s.setStickyHeaderEnabled(false))
                .build();

        // Sized to match its parent and drawn under emptyView in the same FrameLayout.
        recyclerView = new ViewBuilder<>(new ScrollRecyclerView(getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .apply(v -> {
                    v.setLayoutManager(new LinearLayoutManager(v.getContext()));
                    v.setHasFixedSize(true);
                    v.setItemAnimator(new DefaultItemAnimator());
                    AccessibilityUtils.applyListStyle(v);
                })
        .build();
        // Starts hidden. updateEmptyState shows either this view or the list, never both.
        emptyView = AccessibilityUtils.createEmptyView(getContext());
        emptyView.setVisibility(View.GONE);

        FrameLayout content = new ViewBuilder<>(new FrameLayout(getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        .build();

        content.addView(recyclerView);
        content.addView(emptyView);
        // Filtering happens inside the search box, which is styled by styleSearchBox and used as
        // the sticky layout's header.
        searchInput = new ViewBuilder<>(new EditText(getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .marginHorizontal(DimensionUtil.dp(getContext(), 14.0f))
                .marginTop(DimensionUtil.dp(getContext(), 10.0f))
                .paddingHorizontal(DimensionUtil.dp(getContext(), 16.0f))
                .paddingVertical(DimensionUtil.dp(getContext(), 10.0f))
                .backgroundResource(R.drawable.draw0000)
                .apply(this::styleSearchBox)
                .build();

        stickyLayout.setContentView(content);
        // The header stays in place above the content, because sticky behaviour is turned off just
        // above.
        stickyLayout.setHeaderView(searchInput);

        actionBar = new ViewBuilder<>(new ActionBarView(getContext()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .layoutGravity(Gravity.BOTTOM)
                .apply(this::setupActions)
                .build();

        container.addView(stickyLayout);
        container.addView(actionBar);
        return container;
    }


    @Override
    public void setupToolbar(ToolbarMenu toolbarMenu) {
        super.setupToolbar(toolbarMenu);
        ToolbarUtils.setTitle(toolbarMenu, getString(R.string.str0283));
    }


    private List<SavedTab> loadAllItems() {
        return this.repository.getAll();
    }

    private List<SavedTab> searchItems(String query) {
        return this.repository.search(query, 1024);
    }

    /**
     * Handles the long-press menu for the item at index, chosen by entry position. Entry 0 adds
     * the id to tabs and shows a toast, and entry 1 adds it, marks it selected and leaves. Entry 2
     * deletes the tab from the store, entry 3 copies its URL and entry 4 shares it. Any other
     * value does nothing.
     */
    private void onItemMenuSelected(int index, AdapterView adapterView, View view, int which, long id) {
        SavedTab item = adapter.getItem(index);
        if (which == 0 || which == 1) {
            // Removing before adding moves an id that was already picked to the end instead of
            // storing it twice. For example, tabs [a, b] stays [a, b] when b is added, but becomes
            // [b, a] when a is added.
            tabs.remove(item.getId());
            tabs.add(item.getId());
            if (which == 1) {
                selectedTab = item.getId();
                // Leaving the screen triggers onStop, which sends the picks.
                getActivity().onBackPressed();
                return;
            }
            Toasts.toast(getContext(), R.string.str0239);
        } else if (which != 2) {
            if (which != 3) {
                if (which == 4) {
                    UrlActions.share(getContext(), item.getUrl());
                }
            } else {
                Toasts.copyText(getContext(), item.getUrl(), R.string.str03a1);
            }
        } else {
            // The delete runs on an io thread, and index is passed on to onItemRemoved, which
            // drops that position from dateGrouper and the adapter.
            Single.fromCallable(() -> this.removeItem(item))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                    .subscribe(removed -> this.onItemRemoved(index, removed), Logger::error);
        }
    }


    /**
     * Receives the debounced text on the main thread.
     */
    private void onSearchTextChanged(CharSequence charSequence) {
        search(charSequence.toString());
    }


    /**
     * Adds settings as a normal action and delete as a highlighted end action. Their ids are
     * matched in onActionSelected.
     */
    private void setupActions(ActionBarView bar) {
        deleteAction = new ActionBarView.Action(R.id.id00af, getString(R.string.str0014));
        deleteAction.setHighlighted(true);
        deleteAction.setDisabled(false);
        settingsAction = new ActionBarView.Action(R.id.id00b3, getString(R.string.str0208));
        bar.addAction(settingsAction);
        bar.addEndAction(deleteAction);
    }

    /**
     * The delete id opens the clear-all confirmation and the settings id opens MenuFragment; other
     * ids are ignored.
     */
    private void onActionSelected(View v, ActionBarView.Action action) {
        int id = action.getId();
        if (id == R.id.id00af) {
            showClearDialog();
        } else if (id == R.id.id00b3) {
            FragmentHelper.open(this, MenuFragment.class);
        }
    }


    /**
     * The five entries map, in order, to which values 0 to 4 in onItemMenuSelected. The method
     * returns true for every long press.
     */
    private boolean showItemMenu(View v, int index) {
        DialogBuilder.create(v.getContext())
                .setItemsWithClick(
                        new String[]{
                                getString(R.string.str0025),
                                getString(R.string.str0026),
                                getString(R.string.str0013),
                                getString(R.string.str000e),
                                getString(R.string.str0032)},
                        (parent, itemView, which, id) -> onItemMenuSelected(index, parent, itemView, which, id))
                .showAnchored(v);
        return true;
    }

    /**
     * Unlike menu entry 1, a click leaves an id that was already picked at its old place. It then
     * marks the tab selected and goes back, and onStop sends the result.
     */
    private void openTab(View v, int index) {
        SavedTab item = this.adapter.getItem(index);
        if (!this.tabs.contains(item.getId())) {
            this.tabs.add(item.getId());
        }
        this.selectedTab = item.getId();
        getActivity().onBackPressed();
    }
    /**
     * The comparator orders by getTime in descending order, so times 5, 9 and 7 sort to 9, 7, 5.
     * Sorting before the rebuild keeps dateGrouper positions equal to adapter positions.
     */
    private void showAllItems(List<SavedTab> list) {
        // Newest first
        Collections.sort(list, (first, second) -> {
            long secondTime = second.getTime();
            long firstTime = first.getTime();
            return secondTime < firstTime ? -1 : secondTime == firstTime ? 0 : 1;
        });
        this.dateGrouper.rebuild(list, SavedTab::getTime);
        this.adapter.setItems(list);
        this.adapter.notifyDataSetChanged();
        updateEmptyState(list.isEmpty());
    }

    /**
     * Uses the same ordering and rebuild as showAllItems, applied to the search matches.
     */
    private void showSearchResults(List<SavedTab> list) {
        // Newest first
        Collections.sort(list, (first, second) -> {
            long secondTime = second.getTime();
            long firstTime = first.getTime();
            return secondTime < firstTime ? -1 : secondTime == firstTime ? 0 : 1;
        });
        this.dateGrouper.rebuild(list, SavedTab::getTime);
        this.adapter.setItems(list);
        this.adapter.notifyDataSetChanged();
        updateEmptyState(list.isEmpty());
    }

    private Boolean clearAllItems() {
        return this.repository.clear();
    }


    /**
     * Acts only when the store reported the delete. The section entry is read before the position
     * is removed from dateGrouper and the adapter. If that item ended its section, the item just
     * above it at index - 1 is rebound with the payload Boolean.FALSE. The empty state is then
     * taken from the adapter's remaining count.
     */
    private void onItemRemoved(int index, Boolean removed) {
        if (removed) {
            SelectionItem section = dateGrouper.sectionAt(index);
            dateGrouper.removeAt(index);
            this.adapter.removeAt(index);
            boolean sectionEnd = section.isSectionEnd();

            if (sectionEnd) {
                this.adapter.notifyItemChanged(index - 1, Boolean.FALSE);
            }
            updateEmptyState(this.adapter.getItemCount() == 0);
        }
    }

    private Boolean removeItem(SavedTab item) {
        return repository.delete(item.getId());
    }

    /**
     * Called when the user confirms the dialog from showClearDialog, and clears the store on an io
     * thread.
     */
    private void confirmClear(View view, DialogBuilder.Result result) {
        Single.fromCallable(this::clearAllItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(this.getViewLifecycleOwner()))
                .subscribe(this::onClearResult, Logger::error);
    }

    /**
     * A successful clear reloads the list, which then shows emptyView through updateEmptyState. A
     * failed clear leaves the list unchanged.
     */
    private void onClearResult(Boolean cleared) {
        if (cleared) {
            reloadAll();
        }
    }

    /**
     * Asks for confirmation before clearing, and confirmClear runs only after the user accepts.
     */
    public final void showClearDialog() {
        Toasts.confirm(getContext(), R.string.str0014, R.string.str00fa, this::confirmClear);
    }

    /**
     * Sets the theme text and hint colours, 12 dp padding before the start icon, a hint, plain
     * text input with a Done action, and a start icon.
     */
    private void styleSearchBox(EditText editText) {
        EditTextStyler.applyStyle(editText);
        // Pixels, matching the style size.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(getContext()));
        editText.setTextColor(ThemeColors.resolve(getContext(), R.attr.attr0026));
        editText.setHintTextColor(ThemeColors.resolve(getContext(), R.attr.attr0025));
        editText.setCompoundDrawablePadding(DimensionUtil.dp(getContext(), 12.0f));
        editText.setHint(R.string.str02bb);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        DimensionUtil.setStartDrawable(editText, DrawableUtils.getIcon(getContext(), R.drawable.draw002a, R.string.str0322));
        AccessibilityUtils.configureInput(editText);
        EditTextStyler.applyStyle(editText);
    }

}
