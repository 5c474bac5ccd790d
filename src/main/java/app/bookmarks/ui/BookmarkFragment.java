/*
 * Shows a browsable tree of bookmark folders and bookmarks, with search, a multi-select mode, drag
 * reordering, and HTML import and export. The fragment builds its views in code and observes two
 * view models: a per-fragment FolderViewModel for the current list, and an activity-scoped
 * BookmarkViewModel for opening URLs, shortcuts, paging and screen mode. A SelectionState drives
 * selection mode. It changes which action bar actions are shown, which rows rebind, and whether
 * drag handles work. ItemDragCallback reorders rows live and then saves the order once when the
 * drag ends. The folder, query and scroll position go into a StateCache entry on pause and come
 * back when the view is recreated. onViewCreated must run setupSelection before setupList and
 * observeViewModel, because their listeners read selectionTracker and the adapters.
 */
package app.bookmarks.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.bookmarks.BookmarkViewModel;
import app.browser.common.model.ListEntry;
import app.browser.common.base.BaseFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.browser.common.rx.TextChangeObservables;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.swipe.SwipeCallback;
import app.browser.common.swipe.SwipeHelper;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.AppInfo;
import app.files.common.util.TimeUtils;
import app.browser.common.util.FolderLinks;
import app.browser.common.util.LinkUtils;
import app.browser.common.util.PathUtils;
import app.main.common.util.DocumentFiles;
import app.ui.tabs.ScrollRecyclerView;
import app.browser.data.entity.LinkEntry;
import app.browser.data.model.BookmarkItem;
import app.browser.data.model.FolderItem;
import app.browser.data.sync.SyncState;
import app.core.graphics.DrawableUtils;
import app.browser.inject.FileRepositoryProvider;
import app.browser.sheet.BookmarkEditSheet;
import app.browser.sheet.FolderEditSheet;
import app.browser.sheet.FolderPickerSheet;

import lib.core.util.ObjectUtils;
import lib.ui.kit.adapter.MultiTypeAdapter;
import kit.base.ui.cache.StateCache;
import app.ui.dialog.DialogBuilder;
import lib.kit.ui.contract.CreateDocumentContract;
import lib.kit.ui.contract.OpenDocumentContract;
import lib.ui.kit.selection.SelectionState;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import kit.ui.core.util.LayoutDirection;
import lib.ui.kit.util.DimenUtils;
import lib.kit.common.util.StringUtils;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.builder.ViewBuilder;
import kit.base.ui.widget.ActionBarView;
import kit.base.ui.widget.StickyHeaderLayout;

import mark.vib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Views, adapters and the selection tracker are null until onCreateView and onViewCreated have
 * run. The activity result launchers at the end of the class are different: they are field
 * initializers, so they are registered while the fragment is constructed, which the Activity
 * Result API requires.
 */
public class BookmarkFragment extends BaseFragment {

    public View emptyView;
    public RecyclerView recyclerView;
    public EditText searchField;
    public StickyHeaderLayout stickyHeaderLayout;
    public ActionBarView actionBar;
    public ActionBarView.Action selectAllAction, deleteAction, openAction;
    public ActionBarView.Action moveAction;
    public DialogBuilder progressDialog;
    public MultiTypeAdapter listAdapter;
    public BookmarkAdapter bookmarkAdapter;

    public ItemTouchHelper itemTouchHelper;
    /**
     * Set once, on the first delivery of items. Until then, search text changes are ignored and a
     * folder change does not jump to the top, so the restored scroll position is applied exactly
     * once.
     */
    public boolean dataLoaded = false;
    public int lastCount = 0;

    public FolderViewModel folderViewModel;
    public BookmarkViewModel bookmarkViewModel;
    /**
     * Tracks selected adapter positions. Positions are cleared on every reload in onItemsLoaded
     * and shifted by move() after a drag, because they are not tied to item identity.
     */
    public SelectionState selectionTracker;

    /**
     * The id is the value given to each DialogBuilder.ListItem in showMainMenu, not the row index.
     * Ids 3 and 4 can only arrive from the root folder, since only there are they added.
     */
    private void onMenuItemClick(AdapterView parent, View itemView, int position, long id) {
        if (id == 1) {
            openFolderSheet(null, folderViewModel.getFolderId());
        }
        else if (id == 2) {
            showSortOptions();
        }
        else if (id == 3) {
            importFile();
        }
        else if (id == 4) {
            startHtmlExport();
        }
        else if (id == 5) {
            openBookmarkSheet(null, folderViewModel.getFolderId());
        }
        else if (id == 6 || id == 7) {
            // Id 6 selects mode 0 and id 7 selects mode 1, and showMainMenu offers only the mode
            // that is not active. The mode is passed as a payload to every row so bound rows can
            // rebind. It is also stored through setViewType, which setupList reads when the view
            // is next created.
            int viewMode = id == 6 ? 0 : 1;
            bookmarkAdapter.setViewMode(viewMode);
            listAdapter.notifyItemRangeChanged(0, listAdapter.getItemCount(), viewMode);
            folderViewModel.setViewType(viewMode);
        }
    }

    /**
     * Asks the system document creator for a file name made of two resource strings and the
     * current time, joined by underscores. When no activity can handle that request, it falls back
     * to startSave, which writes straight into Downloads.
     */
    public final void startHtmlExport() {
        String date = TimeUtils.now();
        String filename = requireContext().getResources().getString(R.string.str006c) + "_" + getString(R.string.str0007) + "_" + date;

        // success stays false only when launch threw, which is the sole trigger for the fallback.
        boolean success = false;
        try {
            createHtmlLauncher.launch(filename);
            success = true;
        } catch (ActivityNotFoundException e) {
            common.log.Logger.error(e);
        }
        if (!success) {
            // The fallback is posted to the view's message queue so it runs after this call
            // returns, not inside the failed launch.
            requireView().post(() -> onSaveRetry(filename));
        }
    }

    /**
     * Prefers the open-document picker, then falls back to the generic content picker. Both
     * results go through the same import path. If both launches throw, the errors are only logged
     * and the user sees nothing.
     */
    public final void importFile() {
        boolean success = false;
        // The open-document picker exists only from KitKat, so older devices go straight to the
        // GetContent fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                openDocumentLauncher.launch(new String[] { "text/html" });
                success = true;
            } catch (ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
        }
        if (!success) {
            try {
                getContentLauncher.launch("text/html");
            } catch (ActivityNotFoundException e) {
                common.log.Logger.error(e);
            }
        }
    }

    /**
     * The sheet reports either an id or a folder_created flag. Either one means the list content
     * may have changed, so the folder is reloaded; a result with neither, such as a cancelled
     * sheet, leaves the list alone.
     */
    private void onBookmarkEdited(String requestKey, Bundle bundle) {
        String id = bundle.getString("id");
        boolean folderCreated = bundle.getBoolean("folder_created", false);

        // The listener is then removed from the same manager openBookmarkSheet registered it on,
        // which is the parent's manager when this fragment is nested. Each opening of the sheet
        // therefore starts with one fresh listener.
        if (id != null || folderCreated) folderViewModel.reload();
        (getParentFragment() == null ? this: getParentFragment())
                .getParentFragmentManager().clearFragmentResultListener(requestKey);
    }

    /**
     * A null or empty bookmarkId opens the sheet in create mode inside defaultFolder; any other id
     * opens that bookmark for editing. The result listener is bound to the view lifecycle, so it
     * is dropped if the view is destroyed while the sheet is open.
     */
    public final void openBookmarkSheet(String bookmarkId, String defaultFolder) {
        Fragment parentFragment = getParentFragment() == null ? this: getParentFragment();
        // Listen for the result
        parentFragment.getParentFragmentManager()
                .setFragmentResultListener(BookmarkEditSheet.REQUEST_KEY, getViewLifecycleOwner(), this::onBookmarkEdited);

        Bundle args = StringUtils.isEmpty(bookmarkId) ?
                BookmarkEditSheet.newArguments(null, null, defaultFolder, false):
                BookmarkEditSheet.editArguments(bookmarkId, false);

        // The sheet is shown from the parent fragment when there is one, matching the manager that
        // holds the result listener.
        FragmentHelper.show(parentFragment, BookmarkEditSheet.class, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so every fragment of the same activity gets this instance and it
        // outlives this fragment's view. The folder model below is scoped to this fragment, so its
        // list state survives configuration changes but not removal of the fragment.
        bookmarkViewModel = new ViewModelProvider(requireActivity(),
                FileRepositoryProvider.getViewModelFactory()
        ).get(BookmarkViewModel.class);
        folderViewModel = new ViewModelProvider(this,
                FileRepositoryProvider.getViewModelFactory()
        ).get(FolderViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is a FrameLayout. Children added later draw on top, so the action bar added
        // last overlays the bottom edge and the empty view covers the list area.
        FrameLayout result = new ViewBuilder<>(new FrameLayout(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ).build();

        // The 48dp bottom margin keeps the end of the list clear of the bottom strip where the
        // action bar sits. The sticky header starts disabled.
        stickyHeaderLayout = new ViewBuilder<>(new StickyHeaderLayout(requireContext()),
                new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ).marginBottom(DimensionUtil.dp(requireContext(), 48f))
                .apply(stickyHeader -> stickyHeader.setStickyHeaderEnabled(false))
                .build();

        // Rows are laid out vertically by a LinearLayoutManager. scrollToPosition and
        // saveScrollState both cast to that class, so it must stay a LinearLayoutManager.
        recyclerView = new ViewBuilder<>(new ScrollRecyclerView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ).apply(recyclerView -> {
            recyclerView.setLayoutManager(
                    new LinearLayoutManager(recyclerView.getContext())
            );
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            AccessibilityUtils.applyListStyle(recyclerView);
        }).build();

        // The search field is built here and becomes the header view of the sticky layout. Its
        // look and input behaviour come from styleSearchField.
        searchField = new ViewBuilder<>(new EditText(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ).paddingStart(DimensionUtil.dp(requireContext(), 14f))
        .paddingTop(DimensionUtil.dp(requireContext(), 10f))
        .paddingEnd(DimensionUtil.dp(requireContext(), 16f))
        .paddingBottom(DimensionUtil.dp(requireContext(), 10f))
        .background(R.drawable.draw0000)
        .apply(this::styleSearchField)
        .build();

        // The list is the content and the search field is the header. saveScrollState later reads
        // the scroll offset of this layout through the list's parent.
        stickyHeaderLayout.setContentView(recyclerView);
        stickyHeaderLayout.setHeaderView(searchField);

        // Add empty view
        emptyView = AccessibilityUtils.createEmptyView(requireContext());
        // Hidden until the folder model's empty state emits true.
        emptyView.setVisibility(View.GONE);

        // Gravity.BOTTOM pins the bar to the lower edge of the root. setupActions fills it before
        // build returns.
        actionBar = new ViewBuilder<>(new ActionBarView(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ).layoutGravity(Gravity.BOTTOM)
         .apply(this::setupActions)
         .build();

        result.addView(stickyHeaderLayout);
        result.addView(emptyView);
        result.addView(actionBar);

        return result;
    }

    /**
     * Selection-only actions start hidden. Delete and open stay disabled until onCountChanged
     * reports a selection.
     */
    private void setupActions(ActionBarView actionBar) {
        // menuAction and selectionToggleAction are always present. updateActionButtons hides the
        // menu and renames the toggle while selection mode is active.
        selectionToggleAction = new ActionBarView.Action(R.id.id00b0,
                getString(R.string.str0018)
        );

        selectAllAction = new ActionBarView.Action(R.id.id00b6,
                getString(R.string.str02c4)
        );
        selectAllAction.setHidden(true);

        deleteAction = new ActionBarView.Action(R.id.id00af,
                getString(R.string.str0013)
        );
        deleteAction.setDestructive(true);
        deleteAction.setDisabled(true);
        deleteAction.setHidden(true);

        menuAction = new ActionBarView.Action(R.id.id00b3,
                getString(R.string.str0208)
        );

        moveAction = new ActionBarView.Action(R.id.id00b4,
                getString(R.string.str020a)
        );
        moveAction.setHidden(true);

        openAction = new ActionBarView.Action(R.id.id00b5,
                getString(R.string.str022c)
        );
        openAction.setDisabled(true);
        openAction.setHidden(true);

        // The order of addAction calls is the order of buttons in the bar. The toggle is added
        // separately as an end action.
        actionBar.addAction(menuAction);
        actionBar.addAction(selectAllAction);
        actionBar.addAction(moveAction);
        actionBar.addAction(deleteAction);
        actionBar.addAction(openAction);

        actionBar.addEndAction(selectionToggleAction);
    }

    /**
     * Reads the cached entry written by saveScrollState or saveFolderState. With no entry, it
     * enters the folder model's default folder. Otherwise it restores the header scroll and then
     * either repeats the saved search or opens the saved folder. The list position itself is
     * applied later, in onItemsLoaded, because the list is still empty here.
     */
    public final void restoreScrollState() {
        Bundle savedState = StateCache.store()
                .get("BOOKMARK_CACHE");

        if (savedState == null) {
            folderViewModel.enterFolder(null);
            return;
        }

        // Entries written by saveFolderState have no scrollY, so the header starts at 0 in that
        // case.
        stickyHeaderLayout.setScrollY(
                savedState.getInt("scrollY", 0)
        );

        String folder = savedState.getString("folder", "");
        String query = savedState.getString("query", "");

        // A non-empty query restores both the text and the search scoped to the saved folder.
        // Setting the text here does not search twice, because onSearchTextChanged ignores input
        // until dataLoaded is true.
        if (!query.isEmpty()) {
            searchField.setText(query);
            folderViewModel.searchInFolder(query, folder);
        }
        else folderViewModel.openFolder(folder);
    }

    /**
     * Stores the current folder and query under the key that restoreScrollState reads, with an
     * expiry of 60 * 3 in StateCache's own unit.
     */
    public final void saveScrollState()
    {
        // Does nothing when the view was never built, so onPause before onCreateView leaves the
        // previous cache entry untouched.
        if (recyclerView == null || recyclerView.
                getLayoutManager() == null) return;

        // Save data
        StateCache.Builder builder = StateCache.builder().key("BOOKMARK_CACHE")
                .expireAfter(60 * 3)
                .putString("folder", folderViewModel.getFolderId())
                .putString("query", searchField.getText().toString());

        // Get the first visible item
        LinearLayoutManager layoutManager = (LinearLayoutManager)
                recyclerView.getLayoutManager();
        // Child 0 is the first attached row. Its adapter position plus its top offset let
        // scrollToPositionWithOffset put the same row at the same pixel later. For example, row 12
        // with top -30 is restored as row 12 shifted 30px up.
        View view = layoutManager.getChildAt(0);

        // Remember the scroll position
        if (view != null)
            builder.putInt("scrollY",
                    ((ViewGroup)recyclerView.getParent()).getScrollY()
            )
            .putInt("position", layoutManager.getPosition(view))
            .putInt("offset", view.getTop());

        // Build and save state
        builder.save();
    }

    /**
     * Positions past the end are handled by LinearLayoutManager. The guard only covers a missing
     * list or layout manager.
     */
    public final void scrollToPosition(int position, int offset) {
        if (recyclerView == null || recyclerView.
                getLayoutManager() == null) return;

        LinearLayoutManager layoutManager = (LinearLayoutManager)
                recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Selection must exist before setupList wires callbacks that read it, and both must exist
        // before the observers deliver the first items.
        setupSelection();
        setupList();
        observeViewModel();

        // Runs last, so the folder or search request it issues reaches observers that are already
        // attached.
        restoreScrollState();
    }

    @Override
    public void onPause() {
        // Saved on every pause, so returning within the cache expiry restores the folder, the
        // query and the row position.
        saveScrollState();
        AppInfo.hideKeyboard(searchField);
        super.onPause();
    }

    public final void observeViewModel() {
        // The callback is bound to the view lifecycle and enabled or disabled by
        // onScreenModeChanged. It only takes part in back handling while the screen mode is 1.
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), backPressCallback);

        bookmarkViewModel.screenMode
                .observe(getViewLifecycleOwner(), this::onScreenModeChanged);

        // getItems drives the list, getEmptyState drives the empty view, getCurrentFolder drives
        // the search hint, and the last two carry import and export results, which also hide the
        // progress dialog.
        folderViewModel.getItems()
                .observe(getViewLifecycleOwner(), this::onItemsLoaded);
        folderViewModel.getEmptyState()
                .observe(getViewLifecycleOwner(), this::setEmptyVisible);
        folderViewModel.getCurrentFolder()
                .observe(getViewLifecycleOwner(), this::updateHint);
        folderViewModel.getImportedCount()
                .observe(getViewLifecycleOwner(), this::showCountMessage);
        folderViewModel.getExportResult()
                .observe(getViewLifecycleOwner(), this::showExportResult);
    }

    /**
     * Offers three sort choices whose index is the sort mode passed to setSortMode. Mode 2 turns
     * off drag reordering in onMove, onItemsLoaded and onActiveChanged.
     */
    public final void showSortOptions() {
        if (getContext() == null) return;

        DialogBuilder dialog = DialogBuilder.create(getContext())
                .setSingleChoiceItems(new String[]{
                        getString(R.string.str02f0),
                        getString(R.string.str02ef),
                        getString(R.string.str02ee)
                },
                folderViewModel.getSortMode(),
                this::onSortItemClick
        );

        // The menu button's id is looked up in the bar. When it is found, the dialog opens beside
        // it, shifted left by the button's width; otherwise it is shown centred.
        View button = actionBar.findViewById(R.id.id00b3);
        if (button != null)
            dialog.showAnchoredAt(button, -button.getWidth(), 0);
        else dialog.show();
    }

    /**
     * Called from onActiveChanged. Outside selection mode only the menu and the toggle are
     * visible. Inside it the menu is hidden and select-all, move, delete and open appear, and the
     * toggle's title switches between two strings.
     */
    public final void updateActionButtons(boolean active) {
        // Apply selection mode to the action bar
        // by updating existing action buttons
        menuAction.setHidden(active);
        selectionToggleAction.setTitle(getString(active ?
                R.string.str0106:
                R.string.str0018
        ));
        selectAllAction.setHidden(!active);
        moveAction.setHidden(!active);
        deleteAction.setHidden(!active);
        openAction.setHidden(!active);

        actionBar.updateActions(menuAction,
                selectionToggleAction, selectAllAction,
                moveAction, deleteAction, openAction
        );
    }

    /**
     * The root folder gets a generic hint; any other folder gets a hint formatted with its title.
     */
    private void updateHint(FolderItem folderItem) {

        searchField.setHint(FolderItem.isRoot(folderItem.getId())
                ? getString(R.string.str02bb)
                : getString(R.string.str02ad, folderItem.getTitle())
        );

        // After the first load, each folder change starts at the top. Before it, the position
        // restored in onItemsLoaded is left alone.
        if (dataLoaded) {
            scrollToPosition(0, 0);
        }
    }

    private void setEmptyVisible(Boolean visible) {
        emptyView.setVisibility(visible ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Called with each new list from the folder model. It ends or clears selection, updates the
     * toggle, pushes the items to the adapter, and on the first call restores the cached row
     * position.
     */
    private void onItemsLoaded(List<BookmarkListItem> items) {
        // An empty list also leaves allFixed true, as does a list holding only fixed rows such as
        // a lone parent entry. In both cases there is nothing to select.
        boolean allFixed = true;
        for (BookmarkListItem item: items) {
            if (!item.isFixed()) {
                allFixed = false;
                break;
            }
        }

        // Positions in the tracker refer to the old list. They are cleared on any reload, and
        // selection mode is left entirely when nothing in the new list is selectable.
        if (selectionTracker.isActive()) {
            if (allFixed) {
                selectionTracker.setActive(false);
            }
            else selectionTracker.clear();
        }

        // Selection cannot be started when every row is fixed.
        selectionToggleAction.setDisabled(allFixed);
        actionBar.updateAction(selectionToggleAction);

        // In selection mode every row shows selection state, so the whole list is rebound and the
        // drag flag is recalculated for the current search and sort mode.
        if (selectionTracker.isActive()) {
            bookmarkAdapter.setDragEnabled(!hasSearchText() &&
                    folderViewModel.getSortMode() != 2);
            listAdapter.setItems(items);
            listAdapter.notifyDataSetChanged();
        }
        else {
            // The diff is computed against the adapter's old items before setItems replaces them,
            // so only the changed rows animate.
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new lib.common.ui.list.ListDiffCallback(
                    listAdapter.getItems(), items
            ));
            listAdapter.setItems(items);
            diff.dispatchUpdatesTo(listAdapter);
        }

        // The first delivery restores the cached position and offset, or scrolls to 0,0 when there
        // is no cache.
        if (!dataLoaded) {
            dataLoaded = true;

            // Restore position
            int position = 0;
            int offset = 0;
            Bundle savedState = StateCache.store()
                    .get("BOOKMARK_CACHE");

            if (savedState != null) {
                position = savedState.getInt("position", 0);
                offset = savedState.getInt("offset", 0);
            }

            scrollToPosition(position, offset);
        }
    }

    /**
     * Back steps out one level at a time: it leaves selection mode, then clears the search, then
     * goes up to the parent folder. At the root it disables itself and re-dispatches to the
     * activity, so the dispatcher skips this callback and default handling runs.
     * onScreenModeChanged can enable it again.
     */
    public final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (selectionTracker.isActive()) {
                selectionTracker.setActive(false);
            }
            else if (searchField.getText().length() > 0) {
                searchField.setText("");
                searchField.clearFocus();

                AppInfo.hideKeyboard(searchField);
            }
            else if (!FolderItem.isRoot(folderViewModel
                    .getFolderId())) {
                folderViewModel.openFolder(folderViewModel
                        .getFolder().getParentId()
                );
            }
            else {
                // Disabling first is required. Without it, onBackPressed would reach this same
                // callback again instead of the activity's default handling.
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    /**
     * Wires the list adapter, row callbacks, drag and swipe helpers, the action bar click handler,
     * the search icon, the typing-driven search pipeline, and hiding the keyboard on scroll.
     */
    public final void setupList() {
        // Add Touch item helper (drag drop listener)
        itemTouchHelper = new ItemTouchHelper(new ItemDragCallback());
        // ItemDragCallback turns off long-press drag, so dragging starts only through onStartDrag
        // from a row's drag handle.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Initialize list adapter
        listAdapter = new MultiTypeAdapter(
                Collections.emptyList()
        );

        // Set bookmark adapter state listener
        bookmarkAdapter = new BookmarkAdapter();
        bookmarkAdapter.setSelectedPredicate(this::isSelected);
        bookmarkAdapter.setOnItemClickListener(this::onItemClick);
        bookmarkAdapter.setOnItemLongClickListener(this::onItemLongClick);
        bookmarkAdapter.setOnStartDragListener(this::onStartDrag);

        // Any stored view type other than 1 maps to mode 0.
        bookmarkAdapter.setViewMode(folderViewModel.getViewType() != 1 ?
                0 :
                1
        );

        // Register adapters
        listAdapter.register(BookmarkListItem.class,
                bookmarkAdapter
        );
        // BookmarkListItem is the only type registered, so every item the folder model delivers
        // must be one.
        recyclerView.setAdapter(listAdapter);

        // Create swipe listener
        SwipeCallback callback = new SwipeCallback() {
            // SwipeHelper selects rows by dragging across them. canSelect keeps fixed rows out,
            // and a row is rebound only when setSelected reports that its state actually changed.
            @Override
            public boolean isSelected(int position) {
                return selectionTracker.isSelected(position);
            }

            @Override
            public void setSelected(int position, boolean selected) {
                if (selectionTracker.setSelected(position, selected)) {
                    listAdapter.notifyItemChanged(position, selected);
                }
            }

            @Override
            public boolean canSelect(int position) {
                return !folderViewModel.isFixed(position);
            }
        };
        // Create swipe helper
        swipeHelper = new SwipeHelper(requireContext(), callback);
        // The swipe offset is 48dp, positive in right-to-left layouts and negative in
        // left-to-right ones, so it points toward the row's start edge.
        swipeHelper.setSwipeOffset(DimensionUtil.dp(requireContext(), LayoutDirection.isRtl(requireContext()) ? 48f : -48f));
        swipeHelper.setListener(new SwipeHelper.Listener() {
            @Override
            public void onDragStateChanged(boolean settling) {
                // Paging in the shared view model is off while the gesture is settling and on
                // again otherwise.
                bookmarkViewModel.setPagingEnabled(!settling);
            }

            @Override
            public void onDragFinished(boolean settling) {
                // Don't care for event
            }
        });

        // Attach item touch listener
        recyclerView.addOnItemTouchListener(swipeHelper);

        // Set clicking method
        actionBar.setOnActionClickListener(this::onActionClick);

        Drawable icon = DrawableUtils.getIcon(requireContext(), R.drawable.draw002a,
                R.string.str0322);

        // This tinted copy replaces the untinted icon styleSearchField set. The search text then
        // feeds onSearchTextChanged after the first emission is skipped and typing has paused for
        // 100ms. That subscription is bound to the view lifecycle.
        if (icon != null) {
            DrawableUtils.tint(icon,
                    ThemeColors.resolve(requireContext(),
                            R.attr.attr0022
            ));
        }

        // Apply drawable
        DimensionUtil.setStartDrawable(searchField, icon);

        // Search while typing
        TextChangeObservables.textChanges(searchField)
            .skip(1L)
            .debounce(100L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
            .subscribe(this::onSearchTextChanged,
                    common.log.Logger::error
        );

        // Hide keyboard on scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any vertical scroll while the search field has focus drops the focus and closes
                // the keyboard.
                if (dy != 0 && searchField != null && searchField.hasFocus()) {
                    searchField.clearFocus();
                    AppInfo.hideKeyboard(searchField);
                }
            }
        });
    }

    /**
     * Deletes the folder by id and marks SyncState as changed. The view and result arguments exist
     * only to fit the dialog callback.
     */
    private void onFolderDeleteConfirmed(FolderItem folder, View view, DialogBuilder.Result result) {
        folderViewModel.deleteFolder(folder.getId());
        SyncState.getInstance().setChanged(true);
    }

    /**
     * Deletes the bookmark by id.
     */
    private void onBookmarkDeleteConfirmed(BookmarkItem bookmark, View view, DialogBuilder.Result result) {
        folderViewModel.deleteBookmark(bookmark.getId());
    }

    /**
     * position is the row index in showFolderMenu's five-entry array. Entries 0 and 1 open every
     * URL collected from the folder, 2 edits the folder, 3 adds a shortcut and 4 asks before
     * deleting.
     */
    private void onFolderItemClick(FolderItem folderItem, AdapterView parent, View view, int position, long id) {

        switch (position) {
            case 0:
            case 1: {

                // Only the first collected URL gets this type: 2 for entry 0 and 1 for entry 1.
                // Every later URL gets 3. So entry 0 on a folder with three URLs yields the types
                // 2, 3, 3.
                int type = position != 0 ? 1 : 2;

                // The subscription is bound to the view lifecycle, so a collection still running
                // when the view goes away never calls openEntries.
                folderViewModel.collectUrls(folderItem.getId())
                        .map(items -> {
                            // Adding items to the list
                            List<ListEntry> arrayList = new ArrayList<>();
                            for (int i = 0; i < items.size(); i++) {
                                arrayList.add(new ListEntry(items.get(i),
                                        i == 0 ? type : 3
                                ));
                            }
                            return arrayList;
                        })
                        .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                        .subscribe(this::openEntries);
                break;
            }
            // A non-null folder id opens FolderEditSheet in edit mode.
            case 2: {
                openFolderSheet(folderItem.getId(), null);
                break;
            }
            case 4: {

                DialogBuilder.create(requireContext())
                        .setTitle(R.string.str020b)
                        .setContent(
                                getString(R.string.str00e0,
                                folderItem.getTitle()
                        ))
                        .setNeutralButtonWithResult(android.R.string.ok,
                                (btnView, result) -> onFolderDeleteConfirmed(
                                        folderItem, btnView, result
                        ))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break; }
            // The shortcut target is built from the folder id and title through FolderLinks. A
            // toast appears only when addShortcut returns true.
            case 3: {

                String path = folderItem.getId();
                String name = folderItem.getTitle();
                String newPath = FolderLinks.create(path, name);
                if (bookmarkViewModel.addShortcut(new LinkEntry(
                        newPath, name))) {
                    Toasts.toast(requireContext(), R.string.str0048);
                }
                break; }
        }
    }

    /**
     * position follows showBookmarkMenu's seven-entry array. Entries 0 and 1 open the URL (entry 1
     * with mode 1, entry 0 with mode 2), 2 edits, 3 adds a shortcut, 4 asks before deleting, 5
     * copies the URL and 6 shares it.
     */
    private void onBookmarkItemClick(BookmarkItem bookmarkItem, AdapterView parent, View view, int position, long id) {
        switch (position) {
            case 0:
            case 1: {
                bookmarkViewModel.openUrl(
                        bookmarkItem.getUrl(),
                        position == 1 ? 1: 2
                );
                break;
            }
            case 2: {
                // Passing the bookmark's own folder keeps the sheet in that folder, but since the
                // id is non-empty the sheet opens in edit mode.
                openBookmarkSheet(bookmarkItem.getId(),
                        bookmarkItem.getFolderId());
                break;
            }
            case 3: {

                String path = bookmarkItem.getUrl();
                String name = bookmarkItem.getTitle();
                if (bookmarkViewModel.addShortcut(new LinkEntry(
                        path, name))) {
                    Toasts.toast(requireContext(), R.string.str0048);
                }
                break; }
            case 4: {

                DialogBuilder.create(requireContext())
                        .setTitle(R.string.str0013)
                        .setContent(getString(R.string.str00e3,
                                    bookmarkItem.getTitle()
                        ))
                        .setNeutralButtonWithResult(android.R.string.ok,
                                (btnView, result) -> onBookmarkDeleteConfirmed(
                                        bookmarkItem, btnView, result
                        ))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break; }

            case 5: {
                Toasts.copyText(requireContext(),
                        bookmarkItem.getUrl(),
                        R.string.str03a1
                );
                break; }
            case 6: {
                LinkUtils.share(requireContext(), bookmarkItem.getUrl());
                break; }
        }
    }

    /**
     * The anchor is the pressed row; the position parameter is accepted but not read here.
     */
    public final void showFolderMenu(FolderItem item, View anchor, int position) {
        DialogBuilder.create(requireContext())
                .setItemsWithClick(new String[]{
                        getString(R.string.str0025),
                        getString(R.string.str0026),
                        getString(R.string.str0018),
                        getString(R.string.str0002),
                        getString(R.string.str0013)
                },
                (view, itemView, positionClicked, id) -> onFolderItemClick(
                        item, view, itemView, positionClicked, id
                ))
                .showAnchored(anchor);
    }

    public final void showBookmarkMenu(BookmarkItem item, View anchor, int position) {
        DialogBuilder.create(requireContext())
                .setItemsWithClick(new String[]{
                        getString(R.string.str0025),
                        getString(R.string.str0026),
                        getString(R.string.str0018),
                        getString(R.string.str0002),
                        getString(R.string.str0013),
                        getString(R.string.str000e),
                        getString(R.string.str0032)
                },
                (view, itemView, positionClicked, id) -> onBookmarkItemClick(
                        item, view, itemView, positionClicked, id
                ))
                .showAnchored(anchor);
    }

    /**
     * Used by the adapter to draw each row's selected state.
     */
    private boolean isSelected(int position) {
        return selectionTracker.isSelected(position);
    }

    /**
     * Returning false leaves a long press on a subfolder's parent entry unconsumed. Every other
     * case returns true.
     */
    private boolean onItemLongClick(View view, int position, BookmarkListItem item) {
        // In selection mode a long press starts a swipe selection from this row instead of opening
        // a menu.
        if (selectionTracker.isActive()) {
            swipeHelper.startSelection(true, position);
        }
        else if (item.getFolder() != null) {
            // The parent entry of a subfolder has no menu
            if (FolderItem.isRoot(folderViewModel
                    .getFolderId()) || position > 0) {
                showFolderMenu(
                        item.getFolder(), view, position
                );
            } else return false;
        }
        else if (item.getBookmark() != null) {
            showBookmarkMenu(
                    item.getBookmark(), view, position
            );
        }
        return true;
    }

    /**
     * In selection mode taps toggle non-fixed rows and rebind that row with the new state as
     * payload. Outside it, a folder is entered and a bookmark is opened with mode 0.
     */
    private void onItemClick(View view, int position, BookmarkListItem item) {
        if (selectionTracker.isActive()) {
            if (!item.isFixed()) {
                selectionTracker.toggle(position);
                listAdapter.notifyItemChanged(position,
                        selectionTracker
                                .isSelected(position
                                ));
            }
        }
        else if (item.getFolder() != null) {
            folderViewModel.enterFolder(
                    item.getFolder());
            // Clearing the text also fires the search pipeline, so after the debounce an empty
            // search is sent for the new folder.
            if (hasSearchText()) searchField.setText(null);
        }
        else if (item.getBookmark() != null) {
            bookmarkViewModel.openUrl(
                    item.getBookmark().getUrl(), 0
            );
        }
    }

    /**
     * No drag while a search is active, because search results are not a folder's stored order.
     */
    private void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (hasSearchText()) return;

        itemTouchHelper.startDrag(viewHolder);
    }

    private void onSaveRetry(String filename) {
        startSave(filename);
    }

    /**
     * Used when the system document creator is unavailable. The write is kept in pendingAction. On
     * API 23 to 28 it waits for the storage permission; below 23 and above 28 it runs at once
     * without asking.
     */
    public final void startSave(String filename) {
        // Declare runnable
        pendingAction = () -> saveHtmlFile(filename);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            pendingAction.run();
        }
        else {
            try {
                // A launch failure is only logged, and pendingAction stays set without running.
                permissionLauncher.launch(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
            } catch (Exception e) {
                common.log.Logger.error(e);
            }
        }
    }

    /**
     * Creates name.html in the public Downloads folder. If creation returns null it stops
     * silently, with no dialog or toast.
     */
    private void saveHtmlFile(String filename) {
        // Update file extension
        filename += ".html";

        Uri result = DocumentFiles.createPublicFile(requireContext(),
                Environment.DIRECTORY_DOWNLOADS,
                filename, "text/html"
        );
        // The display name can differ from the requested one, so the path shown to the user is
        // built from what was actually created, joined under Downloads.
        if (result == null) return;

        // Get path from uri
        String path = DocumentFiles.getDisplayName(requireContext(), result);

        // Build full path
        path = PathUtils.join(Environment.DIRECTORY_DOWNLOADS,
                path);

        writeHtml(result, path);
    }

    /**
     * The progress dialog opens before the export starts. The export result observer closes it
     * through showExportResult.
     */
    public final void writeHtml(Uri uri, String path) {
        if (uri == null) return;

        showProgress();

        folderViewModel.exportHtml(
                DocumentFiles.openOutputStream(requireContext(), uri),
                path
        );
    }

    /**
     * A null path shows one toast, a non-empty path shows a message containing it, and an empty
     * path shows another toast. The progress dialog is hidden first in every case.
     */
    public final void showExportResult(String path) {
        // Hide the overlay
        hideProgress();
        if (path == null) {
            Toasts.toast(requireContext(),
                    R.string.str0216
            );
        }
        else if (!path.isEmpty()) {
            String title = getString(R.string.str00f8);
            Toasts.showMessage(requireContext(), title,
                    getString(R.string.str0149, path)
            );
        }
        else {
            Toasts.toast(requireContext(),
                    R.string.str0085
            );
        }
    }

    /**
     * Counts above zero show a text with the number; zero or below shows a fixed toast.
     */
    public void showCountMessage(int count) {
        // Hide the overlay
        hideProgress();
        if (count > 0) {
            Toasts.showText(requireContext(),
                    getString(R.string.str0086, count)
            );
        }
        else {
            Toasts.toast(requireContext(),
                    R.string.str01a0
            );
        }
    }

    /**
     * Reuses the existing dialog if one is held. The dialog cannot be cancelled by back or an
     * outside tap, so it stays until an import or export result hides it.
     */
    public final void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
            return;
        }

        // Initialize dialog
        progressDialog = DialogBuilder.create(requireContext())
                .setProgressMessage(R.string.a0h)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public final void hideProgress() {
        if (progressDialog == null) return;

        progressDialog.dismiss();
        // Dropping the reference makes the next showProgress build a fresh dialog.
        progressDialog = null;
    }

    /**
     * onCountChanged keeps the select-all, move, delete and open actions in step with the count.
     * onActiveChanged switches the adapter mode, rebinds everything and swaps the visible actions.
     */
    public final void setupSelection() {
        // Initialize selection tracker
        selectionTracker = new SelectionState();
        selectionTracker.setListener(new SelectionState.Listener() {
            @Override
            public void onCountChanged(int count) {
                // In a subfolder with no search, row 0 is the parent entry and cannot be selected,
                // so all are selected at itemCount - 1. For example, 6 rows in a subfolder with 5
                // selected counts as whole, and select-all shows its alternate title.
                boolean wholeSelected = count > 0 &&
                        (!hasSearchText() && !FolderItem.isRoot(
                        folderViewModel.getFolderId()) ?
                        listAdapter.getItemCount() - 1 == count:
                        listAdapter.getItemCount() == count
                );
                selectAllAction.setTitle(getString(
                        (wholeSelected ?
                                R.string.str008d : R.string.str02c4
                )));

                moveAction.setDisabled(count <= 0);

                deleteAction.setDisabled(count <= 0);
                deleteAction.setHighlighted(count > 0);
                // With a selection the delete title is formatted with the count.
                deleteAction.setTitle(count == 0 ?
                        getString(R.string.str0013) :
                        getString(R.string.str00e1, count)
                );

                openAction.setDisabled(count <= 0);

                actionBar.updateActions(selectAllAction,
                        moveAction,
                        deleteAction, openAction
                );
            }

            @Override
            public void onActiveChanged(boolean enabled) {
                bookmarkAdapter.setSelectionMode(enabled);
                // Drag handles work only in selection mode, with no search text, and with any sort
                // mode other than 2.
                bookmarkAdapter.setDragEnabled(enabled &&
                !hasSearchText() && folderViewModel.getSortMode() !=
                        2
                );

                listAdapter.notifyDataSetChanged();

                updateActionButtons(enabled);

                // Entering selection mode refreshes the count-based actions at once, since the
                // tracker may already hold a count.
                if (enabled) {
                    onCountChanged(
                            selectionTracker.getCount()
                    );
                }
            }
        });
    }

    /**
     * searchField must already exist. Callers run only after onCreateView.
     */
    public final boolean hasSearchText() {
        return searchField.
                getText().length() > 0;
    }

    /**
     * Sets the text size in raw pixels, theme colours for text and hint, padding between icon and
     * text, a default hint, plain one-line text input with a Done action, and a start icon.
     */
    private void styleSearchField(EditText editText) {
        // Set style properties
        EditTextStyler.applyStyle(editText);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                AnimUtils.getTextSize(requireContext())
        );
        editText.setTextColor(ThemeColors.resolve(requireContext(),
                R.attr.attr0026)
        );
        editText.setHintTextColor(ThemeColors.resolve(requireContext(),
                R.attr.attr0025)
        );
        editText.setCompoundDrawablePadding(
                DimensionUtil.dp(requireContext(), 12f)
        );

        editText.setHint(R.string.str02bb);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Load icon resource
        Drawable icon = DrawableUtils.getIcon(requireContext(),
                R.drawable.draw002a,
                R.string.str0322
        );
        DimensionUtil.setStartDrawable(editText, icon);
        AccessibilityUtils.configureInput(editText);

        EditTextStyler.applyStyle(editText);
    }

    /**
     * Result of the open-document picker. A null uri means the picker was dismissed and nothing
     * happens. Otherwise the progress dialog stays up until getImportedCount reaches
     * showCountMessage.
     */
    private void onFilesPicked(Uri uri) {
        if (uri != null) {
            showProgress();
            folderViewModel.importHtml(
                    DocumentFiles.openInputStream(requireContext(), uri)
            );
        }
    }

    /**
     * Same handling for the GetContent fallback in importFile.
     */
    private void onFilePicked(Uri uri) {
        if (uri != null) {
            showProgress();
            folderViewModel.importHtml(
                    DocumentFiles.openInputStream(requireContext(), uri)
            );
        }
    }

    /**
     * The path is null here because the file came from the document creator. showExportResult
     * chooses its message from whatever path the model reports.
     */
    private void onHtmlCreated(Uri uri) {
        writeHtml(uri, null);
    }

    /**
     * A denial opens the app's system settings and leaves pendingAction in place. A grant runs the
     * pending write once and clears it.
     */
    private void onPermissionResult(Boolean result) {
        if (!result) {
            AppInfo.openAppSettings(requireContext());
            return;
        }

        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Receives text from the pipeline built in setupList. Input is ignored before the first load,
     * so text restored by restoreScrollState does not trigger a second search.
     */
    private void onSearchTextChanged(CharSequence text) {
        if (!dataLoaded) return;

        folderViewModel.search(text.toString());
    }

    /**
     * Moves the selected rows only when a folder id came back and it differs from the current
     * folder. Picking the current folder or dismissing the picker changes nothing.
     */
    private void onMoveTargetPicked(String key, Bundle result) {
        String folder = result
                .getString("result_id");
        String currentFolder = folderViewModel
                .getFolderId();

        if (folder != null && !ObjectUtils.areEqual(folder, currentFolder)) {
            int[] positions = selectionTracker.getSelectedPositions(false);
            int a = listAdapter.getItemCount();
            int b = 0;

            for (int val: positions) {
                b = Math.max(b, val);
                a = Math.min(a, val);
            }

            folderViewModel.moveSelected(positions, folder);
        }

        // Removes the listener from the same manager openMovePicker registered it on, whatever the
        // result was.
        getParentFragmentManager().clearFragmentResultListener(FolderPickerSheet.REQUEST_KEY);
    }

    public final void openMovePicker() {
        // Show folder chooser
        getParentFragmentManager().setFragmentResultListener(FolderPickerSheet.REQUEST_KEY,
                this, this::onMoveTargetPicked);
        // The picker receives the current folder id and true as its arguments.
        FragmentHelper.show(this, FolderPickerSheet.class,
                FolderPickerSheet.newArguments(folderViewModel.getFolderId(), true)
        );
    }

    /**
     * A null folderId opens FolderEditSheet in create mode under parentFolderId; otherwise it
     * edits that folder. Unlike openBookmarkSheet, the listener here is tied to the fragment's own
     * lifecycle, not the view's.
     */
    public final void openFolderSheet(String folderId, String parentFolderId) {
        Fragment parentFragment = getParentFragment() == null ? this: getParentFragment();
        // Listen for the result
        parentFragment.getParentFragmentManager()
                .setFragmentResultListener(FolderEditSheet.REQUEST_KEY, this, this::onFolderResult);

        boolean isEdit = folderId != null;

        FragmentHelper.show(parentFragment, FolderEditSheet.class,
                FolderEditSheet.newArguments(folderId,
                        parentFolderId, isEdit
                ));
    }

    private void onFolderResult(String requestKey, Bundle bundle) {
        // Only a result carrying an id reloads the list.
        if (bundle.getString("id") != null)
            folderViewModel.reload();

        (getParentFragment() == null ? this: getParentFragment())
                .getParentFragmentManager().clearFragmentResultListener(requestKey);
    }

    /**
     * Dispatches action bar clicks by action id. The ids match those given to each action in
     * setupActions.
     */
    private void onActionClick(View view, ActionBarView.Action action) {
        if (action.getId() == R.id.id00b0) {
            selectionTracker.setActive(
                    !selectionTracker.isActive()
            );
        }
        else if (action.getId() == R.id.id00b6) {
            // hasUp is true when row 0 is a parent entry: inside a subfolder and not searching.
            boolean hasUp = !FolderItem.isRoot(
                    folderViewModel.getFolderId())
                    && !hasSearchText();
            // This skips the parent entry with the same rule as onCountChanged. It matters because
            // select-all and clear work on the range [start, end).
            int start = hasUp ? 1: 0;

            int end = listAdapter.getItemCount();
            // For example, a subfolder holding only its parent entry has end 1 and start 1, so
            // there is nothing to select.
            if (end == start) return;

            // The action toggles: if every selectable row is already selected, the range is
            // cleared, otherwise it is filled. Example: end = 6, start = 1, 5 selected, so rows 1..5
            // are cleared.
            if (end - start ==
                    selectionTracker.getCount()) {
                selectionTracker.deselectRange(start,
                        end
                );
            }
            else selectionTracker.selectRange(
                    start, end
            );

            // Rebinds only the affected range, which runs from start for end - start rows.
            listAdapter.notifyItemRangeChanged(
                    start, end - start
            );
        }
        else if (action.getId() == R.id.id00af) {
            // Guards against the action being triggered with nothing selected. The button is
            // normally disabled in that state.
            if (selectionTracker.getCount() == 0)
                return;

            DialogBuilder.create(requireContext())
                    .setTitle(R.string.str0013)
                    .setContentText(
                            R.string.str00fa
                    )
                    .setNeutralButtonWithResult(android.R.string.ok,
                            this::onDeleteSelectedConfirmed
                    )
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        else if (action.getId() == R.id.id00b4) {
            // Moving happens in onMoveTargetPicked once a folder has been chosen.
            openMovePicker();
        }
        else if (action.getId() == R.id.id00b3) {
            // Open menu
            showMainMenu();
        }
        else if (action.getId() == R.id.id00b5) {

            int[] positions = selectionTracker
                    .getSelectedPositions(false);
            // Sorting makes the URLs open in list order whatever order the rows were selected in.
            // As with the folder menu, the first URL gets type 1 and every later one gets 3.
            Arrays.sort(positions);

            folderViewModel.collectSelectedUrls(positions)
                    .map(items -> {

                        // Adding items to the list
                        List<ListEntry> arrayList = new ArrayList<>();
                        for (int i = 0; i < items.size(); i++) {
                            arrayList.add(new ListEntry(items.get(i),
                                    i == 0 ? 1 : 3
                            ));
                        }

                        return arrayList;
                    })
            .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
            .subscribe(this::openSelectedEntries);
        }
    }

    private void openEntries(List<ListEntry> data) {
        bookmarkViewModel.openUrls(data);
    }

    private void openSelectedEntries(List<ListEntry> data) {
        bookmarkViewModel.openUrls(data);
    }

    /**
     * Builds the main menu anew on each open. It always has five, one and two, then whichever of
     * six or seven is not the current view mode; three and four are added only at the root.
     * onMenuItemClick dispatches on these ids.
     */
    public final void showMainMenu() {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        List<DialogBuilder.ListItem> items = new ArrayList<>();

        items.add(new DialogBuilder.ListItem(5,
                getString(R.string.str0000)));
        items.add(new DialogBuilder.ListItem(1,
                getString(R.string.str0212)));
        items.add(new DialogBuilder.ListItem(2,
                getString(R.string.str02f1)));

        items.add(bookmarkAdapter.getViewMode()
                == 1 ?
                new DialogBuilder.ListItem(6,
                        getString(R.string.str0188)) :
                new DialogBuilder.ListItem(7,
                        getString(R.string.str02da)));

        if (FolderItem.isRoot(folderViewModel.getFolderId())) {
            items.add(new DialogBuilder.ListItem(3,
                    getString(R.string.str01a1)));
            items.add(new DialogBuilder.ListItem(4,
                    getString(R.string.str0148)));
        }

        // List options
        dialog.setListItems(items, this::onMenuItemClick);

        View button = actionBar.findViewById(R.id.id00b3);
        if (button != null)
            dialog.showAnchoredAt(button, -button.getWidth(), 0);
        else dialog.show();
    }

    /**
     * Back presses are intercepted only while the shared screen mode is 1.
     */
    private void onScreenModeChanged(Integer mode) {
        backPressCallback.setEnabled(mode.intValue() == 1);
    }

    /**
     * The chosen row index is the new sort mode.
     */
    private void onSortItemClick(AdapterView parent, View itemView, int position, long id) {
        folderViewModel.setSortMode(position);
    }

    /**
     * Deletes every selected row after confirmation. The folder model resolves positions to items.
     */
    private void onDeleteSelectedConfirmed(View view, DialogBuilder.Result result) {
        int[] positions = selectionTracker
                .getSelectedPositions(true);

        folderViewModel.deleteSelected(positions);
    }

    /**
     * Called from outside an instance to point the next restore at a folder. When the cached
     * folder already matches, the full entry, including scroll and query, is kept. Otherwise it is
     * replaced by one holding only the folder, so restoreScrollState opens that folder at the top
     * with no query.
     */
    public static void saveFolderState(String folder) {
        // Check whether current folder is same
        Bundle savedState = StateCache.store()
                .get("BOOKMARK_CACHE");

        // A missing entry or missing key gives null, which never matches, so a new entry is always
        // written in that case.
        String mFolder = savedState == null ? null :
                savedState.getString("folder");
        if (mFolder != null && mFolder.equals(folder)) return;

        // Delete current cache
        StateCache.store()
                .remove("BOOKMARK_CACHE");

        // Now create new and save
        StateCache.builder()
                .key("BOOKMARK_CACHE")
                .expireAfter(60 * 3)
                .putString("folder", folder)
                .save();
    }

    /**
     * Handles vertical drag reordering. Each step moves the row in the adapter and in the folder
     * model; when the drag is dropped, the whole from-to move is saved once and the selection is
     * shifted to match.
     */
    public class ItemDragCallback extends ItemTouchHelper.SimpleCallback {

        /**
         * dragging is true only between a drag starting and the return to idle. dragFrom is the
         * start position and dragTo the latest target.
         */
        public boolean dragging = false;
        public int dragFrom;
        public int dragTo;

        public ItemDragCallback() {
            // Drag is allowed up and down. The swipe directions are 0, so onSwiped is never
            // called.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        /**
         * Refuses moves under sort mode 2 or while searching. Folders stay above bookmarks, and in
         * a subfolder nothing moves into or out of row 0. Returning true lets ItemTouchHelper go
         * on to call onMoved.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            if (folderViewModel.getSortMode() == 2 ||
                hasSearchText()) return false;

            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Rows below getFolderCount are folders and the rest are bookmarks. For example, with
            // 3 folders at positions 0 to 2, moving a bookmark from 4 to 2 is refused, but moving
            // it from 4 to 3 is allowed.
            if (fromPosition >= folderViewModel.getFolderCount()) {
                // Bookmarks can't move above the folders
                if (toPosition < folderViewModel.getFolderCount()) {
                    return false;
                }
            }
            // Folders can't move below the bookmarks or swap with the parent entry
            else {
                if (!FolderItem.isRoot(folderViewModel.getFolderId()) &&
                        (fromPosition == 0 || toPosition == 0)) {
                    return false;
                }
                else if (toPosition >= folderViewModel.getFolderCount()){
                    return false;
                }
            }

            listAdapter.notifyItemMoved(
                    fromPosition, toPosition
            );

            return true;
        }

        /**
         * Each step updates the model's in-memory order and records the latest target. For
         * example, dragging row 5 up to 2 calls moveItem(5,4), then (4,3), then (3,2), and leaves
         * dragTo at 2.
         */
        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

            folderViewModel.moveItem(
                    fromPos, toPos
            );

            dragTo = toPos;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // On the return to idle ItemTouchHelper passes a null holder, so this branch runs only
            // when a drag or swipe starts. It records the start position and tints the dragged
            // row.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE &&
                    viewHolder != null) {
                dragging = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
                dragFrom = dragTo = viewHolder.getAdapterPosition();

                if (dragging)
                    viewHolder.itemView
                            .setBackgroundColor(DimenUtils
                                    .getColor(requireContext(),
                                            R.color.color000b));
            }
            // When the drag is dropped on a different row, sync is marked changed, the selection
            // is shifted, and the order is saved from the original start to the final target. With
            // the example above that is saveOrder(5, 2).
            if (dragging && actionState ==
                    ItemTouchHelper.ACTION_STATE_IDLE) {
                dragging = false;

                if (dragFrom != dragTo) {
                    SyncState.getInstance().setChanged(true);

                    selectionTracker.move(dragFrom, dragTo);

                    // Also move it in actual storage
                    folderViewModel.saveOrder(
                            dragFrom, dragTo
                    );
                }
            }
        }

        /**
         * Restores the row's normal background drawable after the highlight set in
         * onSelectedChanged.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            DimensionUtil.setBackground(viewHolder.itemView,
                    DimenUtils.getDrawable(
                            viewHolder.itemView.getContext(),
                            R.drawable.draw000f
            ));
        }
    }

    /**
     * Created in setupList and used by onItemLongClick to start a swipe selection.
     */
    public SwipeHelper swipeHelper;
    public ActionBarView.Action menuAction, selectionToggleAction;
    /**
     * These launchers are registered during construction, since registerForActivityResult must be
     * called before the fragment is created. Each routes its result to one handler above.
     */
    public final ActivityResultLauncher<String> createHtmlLauncher =
            registerForActivityResult(new CreateDocumentContract("text/html"), this::onHtmlCreated);
    public final ActivityResultLauncher<String[]> openDocumentLauncher =
            registerForActivityResult(new OpenDocumentContract(), this::onFilesPicked);
    public final ActivityResultLauncher<String> getContentLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onFilePicked);
    /**
     * Its result goes to onPermissionResult, which runs pendingAction if the permission was
     * granted.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    /**
     * Set by startSave and cleared after it runs on a granted permission.
     */
    public Runnable pendingAction = null;
}
