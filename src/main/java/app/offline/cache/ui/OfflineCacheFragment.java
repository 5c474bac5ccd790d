/*
 * Shows the offline cache as a list that the user can search, open, share, delete and export,
 * either one entry at a time from a popup menu or in bulk through a selection mode. All views are
 * built in code, and the list is filled from the offlineCache items LiveData. The single
 * SelectionState field drives the row checkboxes and the bottom action bar, and the SwipeHelper
 * drag selector writes into that same state. The search text and scroll position are saved to
 * BundleStore under "OFFLINE_CACHE" on pause, then read back in setupSearch and on the first item
 * load. A single export copies sourceUri to a destination chosen through a document launcher,
 * while several items are first zipped on an IO thread.
 */
package app.offline.cache.ui;

import android.content.Context;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.ViewModelProvider;

import lib.ui.kit.builder.ViewBuilder;
import lib.kit.ui.contract.CreateDocumentContract;
import app.ui.dialog.DialogBuilder;
import lib.core.ui.list.ListItemView;
import lib.common.ui.list.SimpleAdapter;
import app.browser.core.list.SelectionItem;
import lib.ui.kit.selection.SelectionState;
import lib.ui.kit.holder.ItemHolder;
import toolkit.android.ui.recycler.decoration.SectionHeaderDecoration;
import kit.ui.core.state.BundleStore;
import kit.ui.core.state.Bundler;
import lib.ui.kit.util.DimenUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import kit.ui.core.util.LayoutDirection;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.util.Toasts;
import kit.base.ui.widget.ActionBarView;
import kit.base.ui.widget.StickyHeaderLayout;

import app.browser.common.swipe.SwipeCallback;
import app.browser.common.swipe.SwipeHelper;
import app.browser.common.rx.LifecycleTransformers;
import app.browser.common.rx.TextChangeObservables;
import app.browser.core.list.DateSectionLabeler;
import app.browser.core.list.SelectionCache;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.util.AccessibilityUtils;
import app.main.common.util.DocumentFiles;
import app.files.common.util.TimeUtils;
import app.offline.base.util.ShareUtils;
import app.offline.base.util.ZipUtils;
import app.ui.tabs.ScrollRecyclerView;
import app.offline.cache.MainViewModel;
import app.offline.data.model.OfflineItem;
import app.browser.inject.FileRepositoryProvider;
import app.core.graphics.DrawableUtils;
import app.offline.pdf.PdfViewerFragment;
import app.browser.common.base.BaseFragment;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mark.vib.R;

import common.log.Logger;

public class OfflineCacheFragment extends BaseFragment {
    /**
     * Must be non-null by the time onViewCreated runs, because observeData, onQueryChanged and
     * both delete paths dereference it without a check.
     */
    public OfflineCacheViewModel offlineCache;
    /**
     * Obtained from the activity's ViewModelProvider, so the same instance is shared with anything
     * else scoped to that activity. It opens non-PDF items, is disabled during drag selection, and
     * its state decides whether the back callback is enabled.
     */
    public MainViewModel viewModel;

    public RecyclerView recyclerView;
    public EditText searchBox;
    public ActionBarView actionBar;
    public TextView emptyView;

    public SimpleAdapter<OfflineItem> adapter;
    public SwipeHelper dragSelector;

    /**
     * Non-null only between showProgress and dismissProgress. dismissProgress nulls it, so the
     * next showProgress builds a fresh dialog.
     */
    public DialogBuilder progressDialog;

    /**
     * Shared between launching a single-item export and its result callback. It has to be set
     * before pdfExportLauncher or mhtExportLauncher is launched, because exportPdf reads it only
     * when the destination arrives.
     */
    public Uri sourceUri = null;
    /**
     * Stops onItemsLoaded from restoring the saved position more than once, so that later
     * emissions from a search or a delete do not jump the list back. It belongs to the fragment
     * instance, not the view, so it is not reset when the view is recreated.
     */
    public boolean initialScrollDone = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FileRepositoryProvider.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, after the injection in onAttach, with the provider's factory.
        viewModel = new ViewModelProvider(requireActivity(), FileRepositoryProvider.getViewModelFactory()).get(MainViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root FrameLayout stacks three children: the sticky layout (search header above the
        // list), the empty view, and the action bar pinned to the bottom by its layout gravity.
        FrameLayout root = new ViewBuilder<>(new FrameLayout(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)).build();
        // The 48dp bottom margin leaves a strip at the bottom of the root, where the action bar
        // sits. Sticky behaviour is switched off, so the search box scrolls with the content.
        StickyHeaderLayout sticky = new ViewBuilder<>(new StickyHeaderLayout(requireContext()),
                new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .marginBottom(DimensionUtil.dp(requireContext(), 48)).apply(s -> s.setStickyHeaderEnabled(false)).build();

        recyclerView = new ViewBuilder<>(new ScrollRecyclerView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .apply(this::setupRecyclerView).build();

        // Padding is 14dp start, 10dp top, 16dp end and 10dp bottom. The icon, colours, hint and
        // IME action come from styleSearchBox.
        searchBox = new ViewBuilder<>(new EditText(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .paddingLeft(DimensionUtil.dp(requireContext(), 14)).paddingTop(DimensionUtil.dp(requireContext(), 10))
                .paddingRight(DimensionUtil.dp(requireContext(), 16)).paddingBottom(DimensionUtil.dp(requireContext(), 10))
                .background(R.drawable.draw0000).apply(this::styleSearchBox)
                .build();

        sticky.setContentView(recyclerView);
        sticky.setHeaderView(searchBox);

        emptyView = AccessibilityUtils.createEmptyView(requireContext());
        emptyView.setVisibility(View.GONE);

        actionBar = new ViewBuilder<>(new ActionBarView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .layoutGravity(Gravity.BOTTOM).apply(this::setupActions).build();

        // FrameLayout draws later children on top, so this order puts the action bar over the
        // empty view, and the empty view over the list.
        root.addView(sticky);
        root.addView(emptyView);
        root.addView(actionBar);

        return root;
    }

    /**
     * Configures the list and attaches the section header decoration. The decoration asks the
     * shared sections cache for each position's header through sectionAt, so the headers it draws
     * follow whatever sections was last rebuilt with.
     */
    private void setupRecyclerView(ScrollRecyclerView rv) {
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setHasFixedSize(true);
        rv.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        AccessibilityUtils.disable(rv);
        // The labeler is set before the decoration is created, so the decoration never queries an
        // unlabeled cache. sections is usable here because it is a field initializer and runs at
        // construction, before onCreateView.
        sections.setLabeler(new DateSectionLabeler(requireContext()));
        SectionHeaderDecoration decoration = new SectionHeaderDecoration(requireContext(), sections::sectionAt);
        decoration.setHeaderColor(ThemeColors.resolve(requireContext(), R.attr.attr0008));
        rv.addItemDecoration(decoration);
        AccessibilityUtils.enable(rv);
    }

    private void styleSearchBox(EditText edit) {
        EditTextStyler.applyStyle(edit);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(requireContext()));
        edit.setTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0026));
        edit.setHintTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0025));
        edit.setCompoundDrawablePadding(DimensionUtil.dp(requireContext(), 12));
        edit.setHint(R.string.str02bb);
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Sets a start-side compound drawable, so the search icon mirrors correctly in
        // right-to-left layouts.
        DimensionUtil.setStartDrawable(edit,  DrawableUtils.getIcon(requireContext(), R.drawable.draw002a, R.string.str0322));
        AccessibilityUtils.configureInput(edit);
        EditTextStyler.applyStyle(edit);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters here. The selection listener refers to the adapter lazily, setupAdapter
        // must run before observeData can deliver items, and the search stream should start once
        // the adapter and list exist.
        observeSelection();
        setupAdapter();
        setupSearch();
        observeData();
    }

    public final void setupSearch() {
        // Reads the entry written by saveScrollState and restores the query text before the change
        // stream is subscribed.
        Bundle bundle = BundleStore.get().read("OFFLINE_CACHE");
        if (bundle != null) {
            searchBox.setText(bundle.getString("query", ""));
        }

        // Debouncing by 200ms turns a burst of keystrokes into one search. debounce emits on a
        // background scheduler by default, so results are moved back to the main thread before
        // they touch views. The lifecycle binding ends the subscription with the view.
        TextChangeObservables.textChanges(searchBox).debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(this::onQueryChanged, Logger::error);

        // The click listener is wired here rather than in setupActions, which runs during
        // onCreateView.
        actionBar.setOnActionClickListener(this::onActionClicked);
    }

    /**
     * Leaves selection mode after each search, because the selected positions refer to the list as
     * it was before the new results arrive.
     */
    private void onQueryChanged(CharSequence query) {
        offlineCache.search(query.toString());
        selection.setActive(false);
    }

    /**
     * Holds the per-position section data used by the header decoration and by the delete paths,
     * where isGroupHead is checked. It is rebuilt from each new item list.
     */
    public final SelectionCache sections = new SelectionCache();
    /**
     * Holds the single source of truth for selection mode, the selected positions and their count.
     * observeSelection turns its changes into action bar and row updates.
     */
    public final SelectionState selection = new SelectionState();

    public final void setupAdapter() {
        adapter = new SimpleAdapter<OfflineItem>(ListItemView.layout(), new ArrayList<>()) {
            @Override
            public void onItemViewCreated(View view) {
                // The icon is resized to dimen0041 in both dimensions only when it already has
                // layout params. The tint is applied in every case.
                ImageView icon = view.findViewById(ListItemView.icon);
                ViewGroup.LayoutParams lp = icon.getLayoutParams();
                if (lp != null) {
                    lp.height = DimenUtils.getDimensionPixelSize(icon.getContext(), R.dimen.dimen0041);
                    lp.width = DimenUtils.getDimensionPixelSize(icon.getContext(), R.dimen.dimen0041);
                    icon.setLayoutParams(lp);
                }
                icon.setColorFilter(ThemeColors.resolve(view.getContext(), R.attr.attr0022));
                // The local named title holds the view found by ListItemView.subtitle, and it is
                // the one given secondary styling.
                TextView title = view.findViewById(ListItemView.subtitle);
                AccessibilityUtils.styleSecondary(title);
                EditTextStyler.applyStyle((TextView) view.findViewById(ListItemView.title));
                EditTextStyler.applyStyle(title);
                CheckBox check = view.findViewById(ListItemView.check);
                // The checkbox takes no clicks or focus, so a tap reaches the row and goes through
                // onItemClick, which toggles the selection.
                check.setClickable(false);
                check.setFocusable(false);
            }

            @Override
            public void bind(ItemHolder holder, OfflineItem item, int position) {
                // The checkbox is visible only in selection mode, and it is checked only when that
                // mode is active and the position is selected. Leaving the mode therefore clears
                // every visible checkbox on the next rebind.
                holder.setVisible(ListItemView.check, selection.isActive());
                holder.setCheckedState(ListItemView.check, selection.isActive() && selection.isSelected(position));
                holder.setText(ListItemView.title, item.getTitle());
                holder.setText(ListItemView.subtitle, TimeUtils.format(item.getTime()));
                holder.setImage(ListItemView.icon, item.isPdf() ? R.drawable.draw0043 : R.drawable.draw0045);
            }

            @Override
            public void onBindViewHolder(ItemHolder holder, int position, List<Object> payloads) {
                if (payloads.isEmpty()) {
                    super.onBindViewHolder(holder, position);
                    return;
                }
                for (Object payload : payloads) {
                    if (payload instanceof Boolean) {
                        holder.setCheckedState(ListItemView.check, (Boolean) payload);
                    }
                }
            }
        };

        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::onItemLongClick);
        recyclerView.setAdapter(adapter);

        // Bridges drag selection into the shared SelectionState, so dragged and tapped selections
        // count the same way in the action bar.
        SwipeCallback callback = new SwipeCallback() {
            @Override
            public boolean isSelected(int position) {
                return selection.isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean selected) {
                // Notifies only when selection.setSelected returns true. The new boolean goes out
                // as the payload, so only that row's checkbox is rebound.
                if (selection.setSelected(position, selected)) {
                    adapter.notifyItemChanged(position, selected);
                }
            }

            @Override
            public boolean canSelect(int position) {
                return true;
            }
        };

        dragSelector = new SwipeHelper(requireContext(), callback);
        // The offset is -48dp in left-to-right layouts and +48dp in right-to-left layouts.
        dragSelector.setSwipeOffset(DimensionUtil.dp(requireContext(),
                LayoutDirection.isRtl(requireContext()) ? 48 : -48));
        dragSelector.setListener(new SwipeHelper.Listener() {
            @Override
            public void onDragStateChanged(boolean dragging) {
                // viewModel is disabled for the duration of a drag and enabled again when dragging
                // stops.
                viewModel.setEnabled(!dragging);
            }
            @Override
            public void onDragFinished(boolean b) { }
        });
        recyclerView.addOnItemTouchListener(dragSelector);
    }

    /**
     * In selection mode a tap toggles the row and sends the new state as a payload. Otherwise it
     * opens the item with mode 0.
     */
    private void onItemClick(View view, int position) {
        if (selection.isActive()) {
            selection.toggle(position);
            adapter.notifyItemChanged(position, selection.isSelected(position));
        } else {
            openItem(adapter.getItem(position), 0);
        }
    }

    /**
     * In selection mode a long press starts drag selection from this row. Otherwise it opens the
     * popup menu anchored to the row. Both branches return true, so the long click is consumed.
     */
    private boolean onItemLongClick(View view, int position) {
        if (selection.isActive()) {
            dragSelector.startSelection(true, position);
            return true;
        }
        showItemMenu(view, adapter.getItem(position), position);
        return true;
    }

    public final void observeSelection() {
        selection.addListener(new SelectionState.Listener() {
            @Override
            public void onCountChanged(int count) {
                // all is true only when something is selected and every row is selected. For
                // example, with 5 rows a count of 5 switches the title to str008d, while a count
                // of 3 keeps str02c4.
                boolean all = count > 0 && adapter.getItemCount() == count;
                selectAllAction.setTitle(getString(all ? R.string.str008d : R.string.str02c4));
                deleteAction.setDisabled(count <= 0);
                deleteAction.setHighlighted(count > 0);
                // With a count of 0 the delete title is the plain str0013. Otherwise str00e1 is
                // formatted with the count, and delete and export are disabled and not highlighted
                // until the count rises above zero.
                deleteAction.setTitle(count == 0 ? getString(R.string.str0013) :
                        getString(R.string.str00e1, count));
                exportAction.setDisabled(count <= 0);
                actionBar.updateActions(selectAllAction, deleteAction, exportAction);
            }

            @Override
            public void onActiveChanged(boolean active) {
                // A full rebind is needed because entering or leaving the mode changes checkbox
                // visibility on every row.
                adapter.notifyDataSetChanged();
                applySelectionUi(active);
                // On activation the bar is refreshed with the current count. On deactivation
                // applySelectionUi hides those actions instead.
                if (active) {
                    onCountChanged(selection.getCount());
                }
            }
        });
    }

    public final void observeData() {
        offlineCache.items().observe(getViewLifecycleOwner(), this::onItemsLoaded);
        offlineCache.empty().observe(getViewLifecycleOwner(), this::updateEmptyView);
        // Registering with the view lifecycle owner removes the callback when the view is
        // destroyed, so a recreated view does not leave a stale handler behind.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        // The back callback is enabled only while the shared state equals PAGE_OFFLINE.
        viewModel.state.observe(getViewLifecycleOwner(), this::updateBackCallback);
    }

    private void onItemsLoaded(List<OfflineItem> items) {
        // Sections are rebuilt before the adapter receives the items, so the header decoration
        // sees labels that match the new rows.
        sections.rebuild(items, OfflineItem::getSection);
        adapter.setItems(items);

        // restore the scroll position saved when the view was destroyed, only once
        if (!initialScrollDone) {
            initialScrollDone = true;
            Bundle bundle = BundleStore.get().read("OFFLINE_CACHE");
            if (bundle != null && recyclerView != null
                    && recyclerView.getLayoutManager() != null) {
                // Missing keys default to position 0 and offset 0, which is the case whenever no
                // child was attached when the state was saved.
                int position = bundle.getInt("position", 0);
                int offset = bundle.getInt("offset", 0);
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .scrollToPositionWithOffset(position, offset);
            }
        }
    }

    private void updateEmptyView(Boolean empty) {
        // The empty view and the select toggle follow the same empty flag.
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // When the list is empty, the select toggle is disabled and the action bar is redrawn for
        // that one action.
        selectToggleAction.setDisabled(empty);
        actionBar.updateAction(selectToggleAction);
    }

    private void updateBackCallback(Integer state) {
        backCallback.setEnabled(state == MainViewModel.PAGE_OFFLINE);
    }

    /**
     * Back presses are handled in steps. First selection mode is closed, then non-empty search
     * text is cleared. Only after that does the callback disable itself and re-dispatch to the
     * activity. Disabling first keeps the callback from catching its own re-dispatch, and it stays
     * off until the state observer enables it again.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (selection.isActive()) {
                selection.setActive(false);
            } else if (searchBox.getText().length() > 0) {
                searchBox.setText("");
                searchBox.clearFocus();
            } else {
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    @Override
    public void onPause() {
        // Saving happens before super.onPause, while the list still has its children attached.
        saveScrollState();
        super.onPause();
    }

    /**
     * Records the query, the adapter position of the first attached child and that child's top
     * edge. For example, if row 12 is first with its top at -30px, the restore calls
     * scrollToPositionWithOffset(12, -30), so row 12 sits 30px above the top edge again. Nothing
     * is saved if the list or its layout manager is missing.
     */
    public final void saveScrollState() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }
        BundleStore.Builder builder = BundleStore.set().put("OFFLINE_CACHE")
                .keepFor(180);
        if (searchBox != null) {
            builder.putString("query", searchBox.getText().toString());
        }
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View firstChild = manager.getChildAt(0);
        // With no attached child, for example an empty list, position and offset are left out, and
        // the restore falls back to 0.
        if (firstChild != null) {
            builder.putInt("position", manager.getPosition(firstChild))
                    .putInt("offset", firstChild.getTop());
        }
        builder.commit();
    }

    /**
     * PDFs always open in the in-app viewer, and the mode is ignored for them. Every other item is
     * passed to viewModel.open with the given mode: 0 from a plain tap, 2 or 1 from the menu.
     */
    public final void openItem(OfflineItem offlineItem, int mode) {
        if (offlineItem.isPdf()) {
            openPdfViewer(offlineItem.getPath());
        } else {
            viewModel.open(offlineItem.getPath(), mode);
        }
    }

    public final void openPdfViewer(String path) {
        if (path != null && !path.isEmpty()) {
            // The viewer is shown against the parent fragment when there is one, and against this
            // fragment otherwise. A null or empty path shows nothing.
            FragmentHelper.show(getParentFragment() == null ? this : getParentFragment(), PdfViewerFragment.class,
                    Bundler.create().put("pdfPath", path).build());
        }
    }

    /**
     * i is the adapter position of the item. It is captured in the dialog callback, so deleteItem
     * acts on that position when OK is pressed.
     */
    public final void confirmDelete(OfflineItem item, int i) {
        if (item == null) {
            return;
        }
        DialogBuilder.create(requireContext()).setTitle(R.string.str0013)
                .setContent(getString(R.string.str00e3, item.getTitle()))
                .setPositiveButtonWithResult(android.R.string.ok, (v, r) -> deleteItem(i, v, r))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public ActionBarView.ActionItem selectAllAction;
    public ActionBarView.ActionItem deleteAction;
    public ActionBarView.ActionItem selectToggleAction;
    public ActionBarView.ActionItem exportAction;

    /**
     * Only the select toggle starts out visible. Select-all, delete and export stay hidden until
     * selection mode is entered, and delete and export also stay disabled until the count is
     * positive.
     */
    private void setupActions(ActionBarView bar) {
        selectAllAction = new ActionBarView.ActionItem(R.id.id00b6, getString(R.string.str02c4));
        selectAllAction.setHidden(true);
        deleteAction = new ActionBarView.ActionItem(R.id.id00af, getString(R.string.str0013));
        deleteAction.setDestructive(true);
        deleteAction.setDisabled(true);
        deleteAction.setHidden(true);
        exportAction = new ActionBarView.ActionItem(R.id.id00b1, getString(R.string.str0147));
        exportAction.setDisabled(true);
        exportAction.setHidden(true);
        selectToggleAction = new ActionBarView.ActionItem(R.id.id00b0, getString(R.string.str0018));

        bar.addAction(selectAllAction);
        bar.addAction(deleteAction);
        bar.addAction(exportAction);
        bar.addEndAction(selectToggleAction);
    }

    /**
     * Dispatches on the action's id. The toggle flips selection mode, and the other three actions
     * act on the current selection.
     */
    private void onActionClicked(View view, ActionBarView.ActionItem item) {
        int id = item.getId();
        if (id == R.id.id00b0) {
            selection.setActive(!selection.isActive());
        } else if (id == R.id.id00b6) {
            // Select-all works as a toggle over the range from 0 to count. If every row is already
            // selected it deselects them all, and otherwise it selects them all. For example, with
            // 4 rows and 2 selected it calls selectRange(0, 4). The range notification carries no
            // payload, so every row is fully rebound.
            int count = adapter.getItemCount();
            if (count == 0) {
                return;
            }
            int total = 0 + count;
            if (total == selection.getCount()) {
                selection.deselectRange(0, count);
            } else {
                selection.selectRange(0, count);
            }
            adapter.notifyItemRangeChanged(0, total);
        } else if (id == R.id.id00af) {
            deleteSelected();
        } else if (id == R.id.id00b1) {
            exportSelected();
        }
    }

    /**
     * Does nothing outside selection mode or with nothing selected. The positions are read when
     * the dialog opens and captured for deleteItems.
     */
    public final void deleteSelected() {
        if (!selection.isActive() || selection.getCount() <= 0) {
            return;
        }
        int[] ids = selection.getSelectedPositions(true);
        // One selected row names that item through str00e3, while several rows use str00e4 with
        // the count.
        String message = (ids.length == 1)
                ? getString(R.string.str00e3, adapter.getItem(ids[0]).getTitle())
                : getString(R.string.str00e4, ids.length);
        DialogBuilder.create(requireContext()).setTitle(R.string.str0013)
                .setContent(message)
                .setPositiveButtonWithResult(android.R.string.ok, (v, r) -> deleteItems(ids, v, r))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Menu entries carry fixed ids that onMenuItemSelected switches on, not their positions. PDFs
     * get 1 and 2, other items get 5 and 6, and every item then gets 7, 3 and 4.
     */
    public final void showItemMenu(View view, OfflineItem item, int i) {
        List<DialogBuilder.ListItem> items = new ArrayList<>();
        if (item.isPdf()) {
            items.add(new DialogBuilder.ListItem(1, getString(R.string.str002b)));
            items.add(new DialogBuilder.ListItem(2, getString(R.string.str0238)));
        } else {
            items.add(new DialogBuilder.ListItem(5, getString(R.string.str0025)));
            items.add(new DialogBuilder.ListItem(6, getString(R.string.str0026)));
        }
        items.add(new DialogBuilder.ListItem(7, getString(R.string.str0032)));
        items.add(new DialogBuilder.ListItem(3, getString(R.string.str0147)));
        items.add(new DialogBuilder.ListItem(4, getString(R.string.str0013)));
        DialogBuilder.create(requireContext()).setListItems(items,
                (p, v, pos, id) -> onMenuItemSelected(item, i, p, v, pos, id)).showAnchored(view);
    }

    private void onMenuItemSelected(OfflineItem item, int i, AdapterView p, View v, int pos, long id) {
        boolean isPdf = item.isPdf();
        // Menu ids are matched after casting to int. Id 1 opens a PDF with mode 2, and ids 5 and 6
        // open other items with modes 2 and 1.
        switch ((int) id) {
            case 1:
                openItem(item, 2);
                break;
            case 2:
                // Builds an intent for the item's URI and name and wraps it in a chooser titled
                // str0238. A failure to start it is only logged.
                Intent intent = ShareUtils.createIntent(requireContext(),
                        item.getUri(), item.getName());
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.str0238)));
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            case 3:
                // sourceUri is set before the launch so that exportPdf copies this item when the
                // destination comes back. The suggested name takes .pdf or .mht depending on the
                // item type.
                sourceUri = item.getUri();
                try {
                    if (isPdf) {
                        pdfExportLauncher.launch(item.getTitle() + ".pdf");
                    } else {
                        mhtExportLauncher.launch((item.getTitle()) + ".mht");
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            case 4:
                confirmDelete(item, i);
                break;
            case 7:
                ShareUtils.shareFile(requireContext(),
                        item.getUri(), item.getName());
                break;
            case 5:
            case 6:
                openItem(item, id == 5 ? 2 : 1);
                break;
        }
    }

    /**
     * Does nothing when offlineCache.remove returns null. Otherwise the section entry is read
     * before removeAt, so isGroupHead describes the removed row. If that row led a group, the row
     * above it is notified with payload 1.
     */
    private void deleteItem(int i, View v, DialogBuilder.Result r) {
        if (offlineCache.remove(i) == null) {
            return;
        }
        SelectionItem item = sections.sectionAt(i);
        sections.removeAt(i);
        adapter.notifyItemRemoved(i);
        if (item.isGroupHead()) {
            adapter.notifyItemChanged(i - 1, 1);
        }
    }

    /**
     * Each removal goes through the same steps as deleteItem. Every removal shifts the rows after
     * it, so the positions are consumed in the order getSelectedPositions(true) returned them.
     * Selection mode is closed afterwards, which also rebinds all rows.
     */
    private void deleteItems(int[] positions, View v, DialogBuilder.Result r) {
        for (int position : positions) {
            if (offlineCache.remove(position) != null) {
                SelectionItem item = sections.sectionAt(position);
                sections.removeAt(position);
                adapter.notifyItemRemoved(position);
                if (item.isGroupHead()) {
                    adapter.notifyItemChanged(position - 1, 1);
                }
            }
        }
        selection.setActive(false);
    }

    /**
     * Switches the toggle title between str0106 and str0018 and shows the bulk actions only while
     * selection mode is active, then redraws all four actions in one call.
     */
    public final void applySelectionUi(boolean selected) {
        selectToggleAction.setTitle(getString(selected ?
                R.string.str0106 : R.string.str0018));
        selectAllAction.setHidden(!selected);
        deleteAction.setHidden(!selected);
        exportAction.setHidden(!selected);
        actionBar.updateActions(selectToggleAction, selectAllAction,
                deleteAction, exportAction);
    }

    /**
     * Launchers are registered in field initializers, which ensures registration happens at
     * construction, before the fragment is created, as registerForActivityResult requires.
     */
    public final ActivityResultLauncher<String> pdfExportLauncher = registerForActivityResult(
            new CreateDocumentContract("application/pdf"), this::exportPdf);

    /**
     * The result goes to exportPdf as well. That method only copies the bytes of sourceUri, so
     * this launcher differs from the PDF one only in MIME type.
     */
    public final ActivityResultLauncher<String> mhtExportLauncher = registerForActivityResult(
            new CreateDocumentContract("multipart/related"), this::exportPdf);

    public final ActivityResultLauncher<String> zipExportLauncher = registerForActivityResult(
            new CreateDocumentContract("application/zip"), this::exportZip);

    /**
     * Returns early on a null destination or when no source was set. The copy runs on an IO
     * thread, a true result shows the str014f toast, and errors are only logged at debug level.
     */
    public final void exportPdf(Uri destination) {
        if (destination == null || sourceUri == null) {
            return;
        }
        Observable.fromCallable(() -> copyCacheFileTo(destination)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(this::notifyExportSuccess, Logger::debug);
    }

    private void notifyExportSuccess(Boolean success) {
        if (success) {
            Toasts.toast(requireContext(), R.string.str014f);
        }
    }

    /**
     * Copies in 1KB chunks and flushes after each one. The loop ends once read returns -1 at end
     * of stream. The result is true only if the output stream opened and the loop finished. A null
     * output stream, or any exception while opening, reading or writing, gives false.
     */
    private Boolean copyCacheFileTo(Uri destination) {
        boolean result = false;
        try (InputStream in = new BufferedInputStream(DocumentFiles.openInputStream(requireContext(), sourceUri));
             OutputStream out = DocumentFiles.openOutputStream(requireContext(), destination)) {
            if (out != null) {
                int read;
                byte[] buffer = new byte[1024];
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    out.flush();
                }
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Positions are read again when the destination arrives. Nothing happens for a null
     * destination, an empty selection, or a temp file that could not be created.
     */
    public final void exportZip(Uri destination) {
        int[] indices = selection.getSelectedPositions(false);
        if (destination == null || indices.length == 0) {
            return;
        }

        // The temp file is placed under "temp" with a random UUID name, so concurrent exports do
        // not share a file.
        String tempPath = DocumentFiles.create(requireContext(), "temp",
                UUID.randomUUID().toString());
        if (tempPath == null) {
            return;
        }

        List<File> files = new ArrayList<>();
        // Builds a File from each selected item's URI path. Rows with no item, no URI or an empty
        // path are skipped, and if none remain the method returns before any progress is shown.
        for (int id : indices) {
            OfflineItem item = adapter.getItem(id);
            if (item == null || item.getUri() == null) {
                continue;
            }
            String path = item.getUri().getPath();
            if (path != null && !path.isEmpty()) {
                files.add(new File(path));
            }
        }

        if (files.size() == 0) {
            return;
        }

        // The progress dialog opens before the background work. Both onZipExportDone and
        // onExportError dismiss it.
        showProgress();
        Observable.fromCallable(() -> zipAndExport(tempPath, files, destination))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(this::onZipExportDone, this::onExportError);
    }

    private Boolean zipAndExport(String tempPath, List<File> files, Uri destination) {
        // Because of the &&, the copy to the destination is skipped if zipping fails. The temp
        // file is deleted only after both steps succeed, and FALSE is returned if either step
        // fails.
        if (ZipUtils.zip(tempPath, files)
                && DocumentFiles.copy(requireContext(), Uri.fromFile(new File(tempPath)), destination)) {
            DocumentFiles.delete(tempPath);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void onZipExportDone(Boolean success) {
        dismissProgress();
        if (success) {
            Toasts.toast(requireContext(), R.string.str014f);
        }
    }

    /**
     * Re-shows an existing dialog instead of stacking a second one. A new dialog cannot be
     * cancelled by back or by an outside touch, so it closes only through dismissProgress.
     */
    public final void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
            return;
        }
        progressDialog = DialogBuilder.create(requireContext())
                .setProgressMessage(R.string.a0h)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public final void dismissProgress() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    private void onExportError(Throwable e) {
        dismissProgress();
        Logger.error(e);
    }

    /**
     * Outside selection mode the count is treated as 0, and nothing is exported. Exactly one
     * selected item goes straight to the PDF or MHT copy, just like menu id 3. Two or more go to
     * the zip launcher, whose suggested name is "str0031-text_timestamp.zip" formatted with the
     * default locale.
     */
    public final void exportSelected() {
        int selected = selection.isActive() ? selection.getCount() : 0;
        if (selected <= 0) {
            return;
        }
        if (selected == 1) {
            int[] ids = selection.getSelectedPositions(false);
            if (ids.length == 0) {
                return;
            }
            OfflineItem item = adapter.getItem(ids[0]);
            if (item == null) {
                return;
            }
            sourceUri = item.getUri();
            try {
                if (item.isPdf()) {
                    pdfExportLauncher.launch(item.getTitle() + ".pdf");
                } else {
                    mhtExportLauncher.launch(item.getTitle() + ".mht");
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            String name = String.format(Locale.getDefault(), "%s_%s.zip",
                    getString(R.string.str0031), TimeUtils.now());
            zipExportLauncher.launch(name);
        }
    }
}
