/*
 * Shows the stored file items as a list grouped under section headers, with a search box, a
 * selection mode and a bottom action bar. Views are built in code in onCreateContentView, and
 * onViewCreated then wires the adapter, search stream, swipe selection and selection listener
 * before the first load. Every load, whether a full reload or a keyword search, runs the
 * repository call on the io scheduler. It comes back on the main thread through buildListItems,
 * updateItems and setEmptyState. Selection state is kept as adapter positions in the shared
 * SelectionState, so any change to the list ends selection mode. Item details are edited in
 * EditItemFragment, which reports back through a fragment result.
 */
package app.files.browse;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.files.browse.dialog.ActionCallback;
import app.files.browse.dialog.FragmentDialogs;
import app.files.browse.dialog.FragmentDialogsImpl;
import app.files.browse.list.FileAdapterDelegate;
import lib.common.ui.list.ListDiffCallback;
import app.browser.common.NameComparator;
import app.browser.common.base.BaseEditorFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.browser.common.rx.TextChangeObservables;
import app.core.ui.style.AnimUtils;
import app.core.ui.style.EditTextStyler;
import app.browser.common.swipe.SwipeCallback;
import app.browser.common.swipe.SwipeHelper;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.ToolbarUtils;
import app.ui.tabs.ScrollRecyclerView;
import app.files.data.model.FileItem;
import app.files.data.model.FileRepository;
import app.core.graphics.DrawableUtils;
import app.browser.inject.FileRepositoryProvider;

import lib.ui.kit.adapter.MultiTypeAdapter;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.item.SectionBinder;
import lib.ui.kit.item.SectionItem;
import lib.ui.kit.selection.SelectionState;
import lib.ui.kit.util.IntArrayUtils;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import kit.ui.core.util.LayoutDirection;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.builder.ViewBuilder;
import kit.base.ui.widget.ActionBarView;
import kit.base.ui.widget.StickyHeaderLayout;
import lib.ui.kit.toolbar.ToolbarMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import mark.vib.R;

/**
 * The fields are assigned in onCreateContentView and onViewCreated, and the callbacks use them
 * without null checks, so nothing here may run before the view exists.
 */
public class FileBrowseFragment extends BaseEditorFragment {
  public final FragmentDialogs dialogs = new FragmentDialogsImpl(this);
  public final SelectionState selection = new SelectionState();

  public FileRepository repository;
  public MultiTypeAdapter adapter;
  public EditText searchBox;
  public StickyHeaderLayout stickyList;
  public RecyclerView recyclerView;
  public View emptyView;
  /**
   * Tracks what setEmptyState last applied. It starts false, which matches the starting views:
   * emptyView is GONE and the list is visible.
   */
  public boolean emptyShown;
  public ActionBarView actionBar;
  public ActionBarView.ActionItem selectModeItem;
  public ActionBarView.ActionItem selectAllItem;
  public ActionBarView.ActionItem deleteItem;
  public SwipeHelper swipeHelper;

  @Override
  public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
    // The view tree is a vertical root holding the sticky layout, which takes all spare height
    // through weight 1, with the action bar below it.
    LinearLayout root = new ViewBuilder<>(
        new LinearLayout(requireContext()),
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    ).apply(l -> l.setOrientation(LinearLayout.VERTICAL))
      .build();

    stickyList = new ViewBuilder<>(
        new StickyHeaderLayout(requireContext()),
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    ).weight(1)
      .apply(s -> s.setStickyHeaderEnabled(false))
      .build();

    recyclerView = new ViewBuilder<>(
        new ScrollRecyclerView(requireContext()),
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    ).apply(r -> {
      r.setLayoutManager(new LinearLayoutManager(r.getContext()));
      r.setHasFixedSize(true);
      r.setItemAnimator(new DefaultItemAnimator());
      AccessibilityUtils.applyListStyle(r);
    })
      .build();

    // Hidden at first. Only setEmptyState toggles it against the RecyclerView, which shares the
    // same FrameLayout.
    emptyView = AccessibilityUtils.createEmptyView(requireContext());
    emptyView.setVisibility(View.GONE);

    FrameLayout content = new ViewBuilder<>(
        new FrameLayout(requireContext()),
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    ).build();
    content.addView(recyclerView);
    content.addView(emptyView);

    searchBox = new ViewBuilder<>(
        new EditText(requireContext()),
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    ).paddingStart(DimensionUtil.dp(requireContext(), 14))
      .paddingTop(DimensionUtil.dp(requireContext(), 10))
      .paddingEnd(DimensionUtil.dp(requireContext(), 16))
      .paddingBottom(DimensionUtil.dp(requireContext(), 10))
      .background(R.drawable.draw0000)
      .apply(this::styleSearchField)
      .build();

    stickyList.setContentView(content);
    stickyList.setHeaderView(searchBox);

    // setupActions runs while the bar is built, so selectModeItem, selectAllItem and deleteItem
    // exist before the selection listener in onViewCreated touches them.
    actionBar = new ViewBuilder<>(
        new ActionBarView(requireContext()),
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    ).layoutGravity(Gravity.BOTTOM)
      .apply(this::setupActions)
      .build();

    root.addView(stickyList);
    root.addView(actionBar);

    return root;
  }

  @Override
  public void setupToolbar(ToolbarMenu menu) {
    ToolbarUtils.setTitle(menu, getString(R.string.str0263));
    // The single toolbar item opens the editor with no key through onAddClick.
    menu.addItem(
        new ToolbarMenu.Item(
            1,
            1,
            DrawableUtils.getIcon(requireContext(), R.drawable.draw001e, R.string.str031f),
            getString(R.string.str0022)),
        v -> onAddClick(v)
    );
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    // 初始化存储库
    repository = FileRepositoryProvider.getFileRepository();

    // 1. 初始化搜索框
    Drawable icon = DrawableUtils.getIcon(requireContext(), R.drawable.draw002a, R.string.str0322);
    if (icon != null)
      icon.setColorFilter(ThemeColors.resolve(requireContext(), R.attr.attr0022), PorterDuff.Mode.SRC_IN);
    DimensionUtil.setStartDrawable(searchBox, icon);

    // The first emitted value is skipped. The rest are debounced by 100 ms, so quick typing gives
    // one search. Results are moved back to the main thread, because debounce emits on a
    // background scheduler. The stream is bound to the view lifecycle so it stops when the view is
    // destroyed.
    TextChangeObservables.textChanges(searchBox)
        .skip(1)
        .debounce(100, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
        .subscribe(this::onSearchChanged, common.log.Logger::error);

    // 2. 初始化 RecyclerView
    recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    // The adapter starts empty. Section headers and file rows get separate binders, and the file
    // binder shares the fragment's SelectionState to draw the selected state.
    adapter = new MultiTypeAdapter(Collections.emptyList());
    adapter.register(SectionItem.class, new SectionBinder());

    FileAdapterDelegate delegate = new FileAdapterDelegate();
    delegate.setSelectionState(selection);
    delegate.setOnItemClickListener(this::onItemClicked);
    delegate.setOnItemLongClickListener(this::onItemLongClick);
    adapter.register(FileItem.class, delegate);

    recyclerView.setAdapter(adapter);

    // 3. 初始化底部操作栏监听
    actionBar.setOnActionClickListener(this::onActionItemClick);

    // 4. 初始化滑动帮助类
    SwipeCallback callback = new SwipeCallback() {
      @Override
      public boolean canSelect(int pos) {
        return adapter.getItems().get(pos) instanceof FileItem;
      }

      @Override
      public boolean isSelected(int pos) {
        return selection.isSelected(pos);
      }

      @Override
      public void setSelected(int pos, boolean selected) {
        if (selection.setSelected(pos, selected)) {
          adapter.notifyItemChanged(pos);
        }
      }
    };

    swipeHelper = new SwipeHelper(requireContext(), callback);
    // The offset is 48 dp, made negative for left-to-right layouts and positive for right-to-left
    // ones.
    swipeHelper.setSwipeOffset(
        DimensionUtil.dp(requireContext(), LayoutDirection.isRtl(requireContext()) ? 48 : -48)
    );

    swipeHelper.setOnSwipeListener(new SwipeHelper.OnSwipeListener() {
      @Override
      public void onStart(boolean left) {
      }

      @Override
      public void onEnd(boolean left) {
      }
    });

    recyclerView.addOnItemTouchListener(swipeHelper);

    // 5. 初始化选择状态监听
    selection.setListener(new SelectionState.Listener() {
      @Override
      public void onCountChanged(int count) {
        // The FileItem rows are counted on each change, so the "all selected" test follows the
        // current list. For example, with rows [header, A, B] and count 2, fileCount is 2, so
        // allSelected is true and the title switches.
        int fileCount = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
          if (adapter.getItems().get(i) instanceof FileItem)
            fileCount++;
        }

        boolean allSelected = count > 0 && fileCount == count;
        selectAllItem.setTitle(getString(allSelected ? R.string.str008d : R.string.str02c4));
        // Delete is disabled and not clickable at zero. Otherwise its title carries the selected
        // count.
        deleteItem.setDisabled(count <= 0);
        deleteItem.setClickable(count > 0);
        deleteItem.setTitle(count == 0 ? getString(R.string.str0013) : getString(R.string.str00e1, count));
        actionBar.updateActions(selectAllItem, deleteItem);
      }

      @Override
      public void onActiveChanged(boolean enabled) {
        // Each row is rebound on entering or leaving selection mode so selection markers appear or
        // disappear. The counts are refreshed only on entry, because the delete and select-all
        // items are hidden on exit.
        adapter.notifyDataSetChanged();
        updateHeader(enabled);
        if (enabled)
          onCountChanged(selection.getCount());
      }

      private void updateHeader(boolean selecting) {
        selectModeItem.setTitle(getString(selecting ? R.string.str0106 : R.string.str0018));
        selectAllItem.setHidden(!selecting);
        deleteItem.setHidden(!selecting);
        actionBar.updateActions(selectModeItem, selectAllItem, deleteItem);
      }
    });

    // 6. 首次加载
    reloadFiles();
  }

  private void onAddClick(View v) {
    // A null key tells the editor to open with no existing item.
    showDetail(null);
  }

  private List<FileItem> loadFiles() {
    return repository.getAll();
  }

  /**
   * The list is updated before the empty state, so the rows are already in place when the
   * RecyclerView is shown again.
   */
  private void onFilesLoaded(List<FileItem> items) {
    updateItems(buildListItems(items));
    setEmptyState(items.isEmpty());
  }

  private void deleteFile(FileItem file, View v, DialogBuilder.Result result) {
    // A successful delete re-runs the current search text, so the list stays filtered. An empty
    // box falls back to a full reload.
    if (repository.delete(file.getKey()))
      search(searchBox.getText().toString());
  }

  private boolean onItemLongClick(View v, int pos, FileItem item) {
    // In selection mode, a long press starts a swipe selection from that row instead of opening
    // the menu.
    if (selection.isActive()) {
      swipeHelper.startSelection(true, pos);
      return true;
    }

    // The menu entries are matched by index in onMenuItemSelected, so the order of this array and
    // those index checks must change together.
    DialogBuilder.create(requireContext())
        .setItemsWithClick(
            new String[]{
                getString(R.string.str00bf),
                getString(R.string.str00be),
                getString(R.string.str0013)
            },
            (parent, view, idx, id) -> onMenuItemSelected(item, parent, view, idx, id)
        )
        .showAnchored(v);

    return true;
  }

  private void onMenuItemSelected(FileItem item, AdapterView parent, View view, int index, long id) {
    if (index == 2) {
      // The confirm action sits on the neutral button and cancel on the positive button. Only the
      // neutral result calls deleteFile.
      DialogBuilder.create(requireContext())
          .setTitle(R.string.str0013)
          .setContent(getString(R.string.str00e3, item.getName()))
          .setNeutralButtonWithResult(android.R.string.ok, (v, r) -> deleteFile(item, v, r))
          .setPositiveButton(android.R.string.cancel, null)
          .show();
    } else if (index == 0) {
      Toasts.copyText(requireContext(), item.getName(), R.string.str03a0);
    } else if (index == 1) {
      // Only the key is captured, and the item is fetched again after confirmation rather than
      // using the row object.
      String itemId = item.getKey();
      dialogs.confirm(
          getString(R.string.str00be),
          getString(R.string.str03bf),
          new ActionCallback(requireContext()) {
            @Override
            public void onSuccess() {
              // Maybe.fromCallable completes empty when the callable returns null, so a key no
              // longer in the repository copies nothing.
              Maybe.fromCallable(() -> repository.findById(itemId))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .compose(LifecycleTransformers.bind(FileBrowseFragment.this.getViewLifecycleOwner()))
                  .subscribe(this::copyPassword, common.log.Logger::error);
            }

            private void copyPassword(FileItem file) {
              Toasts.copyContent(FileBrowseFragment.this.requireContext(), file.getContent(), true,
                  FileBrowseFragment.this.getString(R.string.str03a0));
            }
          }
      );
    }
  }

  private void onItemClicked(View v, int pos, FileItem item) {
    // In selection mode, a tap only toggles the row and redraws it. Otherwise a confirmation comes
    // before the editor opens.
    if (selection.isActive()) {
      selection.toggle(pos);
      adapter.notifyItemChanged(pos);
      return;
    }

    String itemId = item.getKey();
    dialogs.confirm(
        getString(R.string.a0e),
        getString(R.string.str03c3),
        new ActionCallback(requireContext()) {
          @Override
          public void onSuccess() {
            showDetail(itemId);
          }
        }
    );
  }

  public final void showDetail(String itemId) {
    // The listener is registered again on each open and removed in onDetailResult, so only one is
    // active for the "result" key at a time.
    getParentFragmentManager().setFragmentResultListener("result", this, this::onDetailResult);
    FragmentHelper.open(
        this,
        EditItemFragment.class,
        EditItemFragment.createArguments(itemId),
        null
    );
  }

  private void onDetailResult(String requestKey, Bundle data) {
    // Files are reloaded only when the editor returns a non-null "result" string. Stored positions
    // refer to the old list, so the reload ends selection mode.
    String result = data.getString("result", null);
    if (result != null) {
      search(searchBox.getText().toString());
      selection.setActive(false);
    }
    // The listener is removed even when no result string came back, so each showDetail call starts
    // from a fresh registration.
    getParentFragmentManager().clearFragmentResultListener("result");
  }

  private void onActionItemClick(View v, ActionBarView.ActionItem item) {
    int id = item.getId();
    if (id == R.id.id00af) {
      confirmDeleteSelected();
    } else if (id == R.id.id00b0) {
      selection.setActive(!selection.isActive());
    } else if (id == R.id.id00b6) {
      // Select-all gathers the positions of FileItem rows only, skipping section headers.
      List<Integer> positions = new ArrayList<>();
      int count = adapter.getItemCount();
      for (int i = 0; i < count; i++) {
        if (adapter.getItems().get(i) instanceof FileItem)
          positions.add(i);
      }

      if (positions.isEmpty())
        return;

      // 已全部选中时取消选择，否则全选
      int[] selectPositions = IntArrayUtils.toIntArray(positions);
      // The toggle compares counts: if every file position is already selected, all are
      // deselected. For example, with rows [header, A, B], positions are {1, 2}, and a selection
      // count of 2 deselects them. Any smaller count selects both.
      if (selectPositions.length == selection.getCount()) {
        selection.deselect(selectPositions);
      } else {
        selection.select(selectPositions);
      }
      // A full rebind is used because many rows may change at once.
      adapter.notifyDataSetChanged();
    }
  }

  public final void confirmDeleteSelected() {
    // Both guards are needed: the count can be non-zero only while selection mode is active, and
    // the selected array may still come back null or empty.
    if (!selection.isActive() || selection.getCount() <= 0)
      return;

    int[] selected = selection.getSelectedPositions(true);
    if (selected == null || selected.length == 0)
      return;

    String content;
    if (selected.length == 1) {
      // With exactly one selection, the message names that item by casting the row at its
      // position. This relies on swipe, tap and select-all only ever choosing FileItem positions.
      Object item = adapter.getItems().get(selected[0]);
      content = getString(R.string.str00e3, ((FileItem) item).getName());
    } else {
      content = getString(R.string.str00e4, selected.length);
    }

    DialogBuilder.create(requireContext())
        .setTitle(R.string.str0013)
        .setContent(content)
        .setNeutralButtonWithResult(android.R.string.ok, (v, r) -> deleteSelectedFiles(selected, v, r))
        .setPositiveButton(android.R.string.cancel, null)
        .show();
  }

  private void deleteSelectedFiles(int[] positions, View v, DialogBuilder.Result result) {
    int deleted = 0;
    int count = adapter.getItemCount();
    List<FileItem> remaining = new ArrayList<>();

    // The current adapter list is walked once. Each FileItem at a selected position is deleted,
    // and rows whose delete fails stay in remaining. Section headers are dropped here and rebuilt
    // by buildListItems.
    for (int i = 0; i < count; i++) {
      Object item = adapter.getItems().get(i);
      if (item instanceof FileItem) {
        if (IntArrayUtils.contains(positions, i)) {
          if (repository.delete(((FileItem) item).getKey()))
            deleted++;
          else
            remaining.add((FileItem) item);
        } else {
          remaining.add((FileItem) item);
        }
      }
    }

    // If nothing was deleted, the list is left as it was. Selection mode ends either way, because
    // the stored positions no longer match once rows are removed.
    if (deleted > 0) {
      setEmptyState(remaining.isEmpty());
      updateItems(buildListItems(remaining));
    }
    selection.setActive(false);
  }

  private void onSearchChanged(CharSequence text) {
    String keyword = text.toString();
    search(keyword);
    // Each new search ends selection mode, since the positions belong to the previous results.
    selection.setActive(false);
  }

  public final void reloadFiles() {
    // The io and main-thread switch plus lifecycle binding mean the result is dropped if the view
    // goes away before loading finishes.
    Single.fromCallable(this::loadFiles)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
        .subscribe(this::onFilesLoaded, common.log.Logger::error);
  }

  public final void search(String keyword) {
    // A null or empty keyword means no filter, so the full list is loaded instead of searched.
    if (keyword == null || keyword.isEmpty()) {
      reloadFiles();
    } else {
      Single.fromCallable(() -> repository.search(keyword))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
          .subscribe(this::onSearchResultsLoaded, common.log.Logger::error);
    }
  }

  private void onSearchResultsLoaded(List<FileItem> items) {
    updateItems(buildListItems(items));
    setEmptyState(items.isEmpty());
  }

  /**
   * This sorts the passed list in place, by group only. Collections.sort is stable, so items in
   * the same group keep the order the repository returned.
   */
  public final List<Object> buildListItems(List<FileItem> items) {
    if (items.isEmpty())
      return Collections.emptyList();

    NameComparator comparator = new NameComparator();
    Collections.sort(
        items,
        (a, b) -> comparator.compare(a.getGroup(), b.getGroup())
    );

    List<Object> list = new ArrayList<>();
    String lastSection = null;

    // A header is added each time the group differs from the previous item's group. For example,
    // groups [a, a, b] give [header a, A1, A2, header b, B1]. An empty input returns an immutable
    // empty list.
    for (FileItem item : items) {
      if (!item.getGroup().equals(lastSection)) {
        lastSection = item.getGroup();
        list.add(new SectionItem(lastSection));
      }
      list.add(item);
    }
    return list;
  }

  public final void updateItems(List<Object> newItems) {
    // Going between empty and non-empty uses a full refresh. Otherwise the diff is computed
    // against the old items first, and only then is the adapter's list replaced and the updates
    // dispatched, so the diff and the adapter state agree.
    if (newItems.isEmpty() != adapter.getItems().isEmpty()) {
      adapter.setItems(newItems);
      adapter.notifyDataSetChanged();
    } else {
      DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
          new ListDiffCallback(adapter.getItems(), newItems)
      );
      adapter.setItems(newItems);
      diffResult.dispatchUpdatesTo(adapter);
    }
  }

  public final void setEmptyState(boolean empty) {
    // Repeated calls with the same state do nothing, so loads can call this every time.
    if (empty == emptyShown)
      return;

    if (empty) {
      emptyView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }
    emptyShown = empty;
  }

  private void styleSearchField(EditText et) {
    // The shared style is applied both before and after the per-field text, colour, hint and input
    // settings.
    EditTextStyler.applyStyle(et);
    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnimUtils.getTextSize(requireContext()));
    et.setTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0026));
    et.setHintTextColor(ThemeColors.resolve(requireContext(), R.attr.attr0025));
    et.setCompoundDrawablePadding(DimensionUtil.dp(requireContext(), 12));
    et.setHint(R.string.str02bb);
    // Single-line text input with a search action on the keyboard.
    et.setInputType(InputType.TYPE_CLASS_TEXT);
    et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    AccessibilityUtils.configureInput(et);
    EditTextStyler.applyStyle(et);
  }

  private void setupActions(ActionBarView bar) {
    // The select-all and delete items start hidden and delete starts disabled. updateHeader and
    // onCountChanged show and enable them once selection mode starts.
    selectAllItem = new ActionBarView.ActionItem(R.id.id00b6, getString(R.string.str02c4));
    selectAllItem.setHidden(true);

    deleteItem = new ActionBarView.ActionItem(R.id.id00af, getString(R.string.str0013));
    deleteItem.setDestructive(true);
    deleteItem.setDisabled(true);
    deleteItem.setHidden(true);

    selectModeItem = new ActionBarView.ActionItem(R.id.id00b0, getString(R.string.str0018));

    bar.addAction(selectModeItem);
    // The mode toggle sits at the start of the bar, and the two items that only matter during
    // selection are added at its end.
    bar.addEndAction(selectAllItem);
    bar.addEndAction(deleteItem);
  }
}
