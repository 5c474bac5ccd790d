/*
 * Lists file items grouped under path section headers, lets the user filter them by typing, and
 * hands the tapped item's id back to the parent fragment manager under the "passresult" key before
 * dismissing. When the view is created, the full list loads on an IO thread, is sorted and grouped
 * by buildGroupedList, and is pushed into the adapter by updateList. Debounced input from the
 * search field switches to repository search results, or reloads the full list when the query is
 * empty. The header button toggles between the title and the search field. Only on the first full
 * load, and only if it has items, the list scrolls to the section matching the "name" argument.
 */
package app.files.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.ui.kit.adapter.MultiTypeAdapter;
import lib.ui.kit.click.ClickCallback;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.util.DimensionUtil;
import app.url.UrlTools;

import lib.common.ui.item.ItemBinder;
import lib.ui.kit.item.ItemClickListener;
import lib.common.ui.list.ListDiffCallback;
import app.files.browse.list.FileItemBinder;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.files.data.model.FileItem;
import app.files.data.model.FileRepository;
import app.browser.inject.FileRepositoryProvider;
import app.core.graphics.DrawableUtils;
import app.browser.common.base.BaseFragment;
import app.browser.common.NameComparator;
import app.browser.common.rx.LifecycleTransformers;
import app.browser.common.rx.TextChangeObservables;
import app.core.ui.style.EditTextStyler;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import common.log.Logger;

import mark.vib.R;

public class PageSearchDialog extends BaseFragment {

    /**
     * Assigned in onViewCreated; fetchAllPages and searchPages call it from the IO scheduler, not
     * the main thread.
     */
    public FileRepository repository;

    public EditText searchInput;
    public TextView titleView;
    public TextView emptyView;
    public RecyclerView resultsList;
    public MultiTypeAdapter adapter;

    /**
     * Set true at the end of the first onAllPagesLoaded, even when that load is empty, so the
     * scroll to the "name" section is tried at most once and later full reloads keep the user's
     * position.
     */
    public boolean initialLoaded = false;

    public ImageView searchButton;

    /**
     * The "name" argument is read only by scrollToSelectedPage; a null or empty value turns the
     * initial scroll off.
     */
    public static PageSearchDialog newInstance(String name) {
        Bundle args = new Bundle();
        PageSearchDialog dialog = new PageSearchDialog();
        args.putString("name", name);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout0008, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dialog size: at most 4/5 of the screen, capped at 450 x 600 dp
        int maxWidth = Math.min(DimensionUtil.getScreenWidth(requireContext()) * 4 / 5, DimensionUtil.dp(requireContext(), 450.0F));
        // Example: a 1080 px wide screen with 450 dp equal to 1350 px gives min(864, 1350), so the
        // width is 864 px.
        int maxHeight = Math.min(DimensionUtil.getScreenHeight(requireContext()) * 4 / 5, DimensionUtil.dp(requireContext(), 600.0F));
        // The window is resized only when a dialog and its window exist, and this runs again on
        // every resume.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(maxWidth, maxHeight);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        repository = FileRepositoryProvider.getFileRepository();

        searchInput = view.findViewById(R.id.id0038);

        searchButton = view.findViewById(R.id.id0073);
        searchButton.setImageDrawable(DrawableUtils.getIcon(requireContext(), R.drawable.draw008a, R.string.str036a));
        // The next state comes from the search field's current visibility, so the button switches
        // the mode each time it is tapped.
        searchButton.setOnClickListener(new ClickCallback() {
            @Override
            public void onClicked(View view) {
                animateSearchMode(!isSearchActive());
            }
        });

        titleView = view.findViewById(R.id.id00e4);
        titleView.setText(R.string.str0263);
        EditTextStyler.applyStyle(titleView);

        emptyView = view.findViewById(R.id.id00cc);
        AccessibilityUtils.styleEmptyText(emptyView);
        EditTextStyler.applyStyle(emptyView);

        resultsList = view.findViewById(android.R.id.list);
        resultsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        resultsList.setItemAnimator(new DefaultItemAnimator());
        AccessibilityUtils.applyListStyle(resultsList);
        // The adapter starts empty, so the first non-empty load takes the notifyDataSetChanged
        // path in updateList instead of a diff.
        adapter = new MultiTypeAdapter(Collections.emptyList());
        adapter.register(SectionItem.class, new SectionBinder());

        ItemBinder itemBinder = new FileItemBinder();
        itemBinder.setOnItemClickListener((ItemClickListener<FileItem>) (view1, index, item) -> {
            onPageClicked(view1, index, item);
        });
        adapter.register(FileItem.class, itemBinder);

        resultsList.setAdapter(adapter);

        // Skip the initial value and debounce typing before searching
        TextChangeObservables.textChanges(searchInput).skip(1L)
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(charSequence -> {
                    // Debouncing means only the last text of each 100 ms burst arrives here. An
                    // empty string, such as the one set when search is closed, falls through to a
                    // full reload.
                    onQueryTextChanged(charSequence);
                }, Logger::error);

        // Fills the list before any text is typed.
        loadAllPages();
    }

    private void onPageClicked(View view, int index, FileItem item) {
        Bundle data = new Bundle();
        data.putString("id", item.getId());
        // The parent fragment manager receives the id under "passresult" before the dialog closes.
        getParentFragmentManager().setFragmentResult("passresult", data);
        dismiss();
    }

    /**
     * Visibility is the only record of search mode. While the search field fades out it stays
     * VISIBLE until hideSearchInput runs, so during those 100 ms it still reads as active.
     */
    public final boolean isSearchActive() {
        return searchInput.getVisibility() == View.VISIBLE;
    }

    public final void animateSearchMode(boolean active) {
        // Opening search fades the title out and then makes it INVISIBLE, which keeps its layout
        // space. The search field fades in from alpha 0, the button becomes a cancel action, and
        // the keyboard opens.
        if (active) {
            ViewCompat.animate(titleView)
                    .alpha(0f)
                    .withEndAction(this::hideTitle)
                    .setDuration(100L).start();

            searchInput.setAlpha(0f);
            searchInput.setVisibility(View.VISIBLE);
            ViewCompat.animate(searchInput)
                    .alpha(1f)
                    .setDuration(100L).start();

            DimensionUtil.refresh(searchButton, true);
            searchButton.setImageDrawable(DrawableUtils.getIcon(requireContext(), R.drawable.draw002a, R.string.str0322));
            searchButton.setContentDescription(getString(android.R.string.cancel));

            AppInfo.showKeyboard(searchInput);
        } else {
            // Clearing the text emits a change; after the debounce the empty query reaches
            // searchPagesAsync and restores the full list.
            searchInput.setText("");

            AppInfo.hideKeyboard(searchInput);

            titleView.setVisibility(View.VISIBLE);
            ViewCompat.animate(titleView)
                    .alpha(1f)
                    .setDuration(100L).start();

            // The search field is set to GONE only after its fade ends, so the fade stays visible.
            ViewCompat.animate(searchInput)
                    .alpha(0f)
                    .withEndAction(this::hideSearchInput)
                    .setDuration(100L).start();

            DimensionUtil.refresh(searchButton, true);
            searchButton.setImageDrawable(DrawableUtils.getIcon(requireContext(), R.drawable.draw008a, R.string.str036a));
            searchButton.setContentDescription(getString(R.string.str02b2));
        }
    }

    private void hideTitle() {
        titleView.setVisibility(View.INVISIBLE);
    }

    private void hideSearchInput() {
        searchInput.setVisibility(View.GONE);
    }

    private void onQueryTextChanged(CharSequence charSequence) {
        searchPagesAsync(charSequence.toString());
    }

    public final void searchPagesAsync(String query) {
        // A null or empty query means no filter, so the full list is shown instead of running a
        // search.
        if (query == null || query.isEmpty()) {
            loadAllPages();
        } else {
            Single.fromCallable(() -> searchPages(query)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                    .subscribe(list -> {
                        showSearchResults(list);
                    }, Logger::error);
        }
    }

    public final void loadAllPages() {
        Single.fromCallable(() -> fetchAllPages())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(list -> {
                    onAllPagesLoaded(list);
                }, Logger::error);
    }

    private void onAllPagesLoaded(List<FileItem> list) {
        // The adapter must already hold the grouped items, with their section headers, before
        // scrollToSelectedPage searches them.
        updateList(buildGroupedList(list));

        if (!initialLoaded && !list.isEmpty()) {
            scrollToSelectedPage();
        }

        showEmptyState(list.isEmpty());

        initialLoaded = true;
    }

    /**
     * Search results only replace the list and the empty state; they never trigger the initial
     * scroll.
     */
    private void showSearchResults(List<FileItem> list) {
        updateList(buildGroupedList(list));
        showEmptyState(list.isEmpty());
    }

    public final void showEmptyState(boolean isEmpty) {
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            resultsList.setVisibility(View.VISIBLE);
        }
    }

    private List<FileItem> fetchAllPages() {
        return repository.getAll();
    }

    private List<FileItem> searchPages(String query) {
        return repository.search(query);
    }

    public final void scrollToSelectedPage() {
        if (initialLoaded) return;

        String site = getArguments() != null ? getArguments().getString("name", null) : null;
        if (site == null || site.isEmpty()) return;

        List<?> items = adapter.getItems();
        int index = -1;

        // Try to find exact match (name is exactly the URL string)
        for (int i = 0, len = items.size(); i < len; i++) {
            Object item = items.get(i);
            if (item instanceof SectionItem) {
                String itemName = ((SectionItem) item).getTitle();
                if (site.equals(itemName)) {
                    index = i;
                    break;
                }
            }
        }

        if (index < 0) {
            String rootDomain = UrlTools.instance.getRootDomain("https://" + site);
            if (rootDomain.equals(site)) return;

            for (int i = 0, len = items.size(); i < len; i++) {
                Object item = items.get(i);
                if (item instanceof SectionItem) {
                    String itemName = ((SectionItem) item).getTitle();
                    if (itemName.contains(rootDomain)) {
                        index = i;
                        break;
                    }
                }
            }
        }

        // Without any match the list keeps its current position.
        if (index >= 0) {
            resultsList.scrollToPosition(index);
        }
    }

    /**
     * The given list is sorted in place by path with NameComparator, so the caller's list changes
     * and must be mutable. A SectionItem is then inserted wherever the path differs from the
     * previous item. Example: paths b, a, a, with the comparator putting a first, become [section
     * a, a-item, a-item, section b, b-item]. An empty input returns an immutable empty list.
     */
    public final List<Object> buildGroupedList(List<FileItem> list) {
        if (list.isEmpty()) return Collections.emptyList();

        final NameComparator nameComparator = new NameComparator();
        Collections.sort(list, (o1, o2)
                -> nameComparator.compare(o1.getPath(), o2.getPath()));

        List<Object> modelList = new ArrayList<>();

        String path = null;
        for (FileItem item : list) {
            // The first item always differs from the starting null path, so the result always
            // opens with a header.
            if (!item.getPath().equals(path)) {
                path = item.getPath();
                modelList.add(new SectionItem(path));
            }
            modelList.add(item);
        }
        return modelList;
    }

    public final void updateList(List<Object> newList) {
        // When the list goes from empty to non-empty or back, the whole adapter is refreshed
        // instead of diffed.
        if (newList.isEmpty() != (adapter.getItems().isEmpty())) {
            adapter.setItems(newList);
            adapter.notifyDataSetChanged();
            return;
        }

        // The diff must be computed from the old items before setItems replaces them. Doing it
        // afterwards would compare the new list with itself and dispatch no changes.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback(adapter.getItems(), newList));

        adapter.setItems(newList);
        result.dispatchUpdatesTo(adapter);
    }
}
