/*
 * Shows a filterable, date-sectioned list of file entries merged from a database, external storage
 * and a media index, and lets the user open, rename, delete, remove, share, add links and read QR
 * codes from small images. onViewCreated wires the pieces: loadItems gathers, filters and sorts
 * entries on an IO thread and replaces the contents of an observable list, whose listener keeps
 * the header cache, the adapter and the empty view in step. A selection state drives the bottom
 * action bar, row clicks and swipe selection. Saves that need storage access park the entry in
 * pendingItem, request a document tree or a runtime permission, and savePendingItem finishes them
 * when the result returns. From onStart to onStop, database progress and state callbacks refresh
 * single rows.
 */
package app.files.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DefaultItemAnimator;

import d.h.d.FileDatabase;
import d.h.d.FileStore;
import d.h.d.e.e.FileEntry;
import d.h.d.e.e.FileTypes;
import d.h.d.h.ItemListener;
import d.h.d.h.ProgressListener;
import d.h.d.j.FileNames;
import lib.core.io.mime.MimeTypes;
import lib.shared.barcode.BitmapDecoder;
import kit.ui.core.state.Bundler;
import app.ui.dialog.DialogBuilder;
import lib.kit.ui.contract.OpenTreeContract;
import lib.shared.ui.result.LoadResult;
import app.browser.core.list.SelectionItem;
import lib.ui.kit.selection.SelectionState;
import toolkit.android.ui.recycler.decoration.SectionHeaderDecoration;
import lib.ui.kit.util.DimensionUtil;
import lib.ui.kit.util.FragmentHelper;
import kit.ui.core.util.LayoutDirection;
import lib.kit.common.util.StringUtils;
import lib.ui.kit.util.ThemeColors;
import lib.ui.kit.util.Toasts;
import lib.ui.kit.builder.ViewBuilder;
import kit.base.ui.widget.ActionBarView;
import d.h.g.l.FilterRadioGroup;
import support.ui.kit.layout.SwipeBackActivity;
import lib.ui.kit.toolbar.ToolbarMenu;
import app.url.UrlTools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.browser.inject.FileRepositoryProvider;
import app.offline.pdf.PdfViewerFragment;
import app.browser.common.rx.LifecycleTransformers;
import app.browser.core.list.SelectionCache;
import app.core.ui.style.AnimUtils;
import app.browser.common.util.AccessibilityUtils;
import app.browser.common.util.Analytics;
import app.browser.common.util.AppInfo;
import app.main.common.util.DocumentFiles;
import i.a.x.h0.FileIntents;
import i.a.x.h0.Launchers;
import app.browser.common.util.ToolbarUtils;
import app.ui.tabs.ScrollRecyclerView;
import app.browser.common.swipe.SwipeCallback;
import app.browser.common.swipe.SwipeHelper;
import app.browser.common.base.BaseEditorFragment;
import i.a.x.y.ListObserver;
import i.a.x.y.ObservableList;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import common.log.Logger;

import mark.vib.R;

public class FileBrowserFragment extends BaseEditorFragment implements ProgressListener, ItemListener {
    /**
     * Category codes compared with the result of classifyFileType in matchesFilter, so each value
     * here must match what that method returns. The values do not follow declaration order, and no
     * constant has the value 4.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_AUDIO = 1;
    private static final int FILTER_VIDEO = 2;
    private static final int FILTER_ARCHIVE = 5;
    private static final int FILTER_EXE = 3;
    private static final int FILTER_DOCUMENT = 6;
    private static final int FILTER_IMAGE = 7;
    private static final int FILTER_OTHER = 8;

    /**
     * Menu entry ids passed into DialogBuilder.ListItem and read back as the list item id in
     * onItemMenuSelected.
     */
    private static final int ITEM_RENAME = 1;
    private static final int ITEM_DELETE = 2;
    private static final int ITEM_REMOVE = 3;
    private static final int ITEM_COPY_PATH = 4;
    private static final int ITEM_SHARE = 5;
    private static final int ITEM_OPEN_WITH = 6;
    private static final int ITEM_SCAN_QR = 7;

    public MediaIndex mediaIndex;
    public FileStore database;
    public ObservableList<FileEntry> fileList;
    public FileAdapter fileAdapter;
    public SelectionState selectionManager;
    public String currentDir;
    /**
     * Read by matchesFilter on the IO thread during collectItems and changed only by the filter
     * row's listener, which reloads the list right after changing it.
     */
    public int filterType = FILTER_ALL;
    /**
     * Holds one section element per list row for the header decoration. It is rebuilt, grown and
     * shrunk by the list listener, so its length tracks fileList.
     */
    public final SelectionCache headerProvider = new SelectionCache();
    /**
     * QR text cache keyed by entry id. A missing key means no lookup has run yet, and an empty
     * string means a lookup finished without text. Entries are only ever added.
     */
    public final HashMap<Long, String> qrTexts = new HashMap<>();
    public SwipeHelper touchHelper;
    /**
     * First back press while selection mode is on only leaves selection mode. Otherwise the
     * callback disables itself before calling onBackPressed, because an enabled callback would
     * receive that same dispatch again and back navigation would never reach the activity.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            boolean selectionMode = getSelectionManager(FileBrowserFragment.this).isActive();
            if (selectionMode) {
                getSelectionManager(FileBrowserFragment.this).setActive(false);
                return;
            }
            setEnabled(false);
            requireActivity().onBackPressed();
        }
    };

    /**
     * Incremented for every QR code request. A result only reopens the menu when its token is
     * still the latest, so an older decode finishing late cannot redraw the menu for another row.
     */
    public int qrToken = 0;
    /**
     * Weak reference to the item menu most recently shown, so a late QR result can tell whether
     * that menu is still on screen without keeping a closed dialog alive.
     */
    public WeakReference<DialogBuilder> menuRef = null;
    public final ActivityResultLauncher<Uri> treeLauncher;
    public final ActivityResultLauncher<String> permissionLauncher;
    /**
     * Entry waiting for storage access. It is set before a permission or tree request is launched
     * and consumed by savePendingItem once the result returns.
     */
    public FileEntry pendingItem = null;
    public RecyclerView listView;
    public View emptyView;
    public ActionBarView.Action selectAllItem;
    public ActionBarView.Action linkItem;
    public ActionBarView.Action deleteItem;
    public ActionBarView.Action selectItem;
    public RadioGroup filterGroup;
    public ActionBarView bottomBar;

    /**
     * Both launchers are registered in the constructor because activity result registration has to
     * happen before the fragment is created. The callbacks resume the pending save.
     */
    public FileBrowserFragment() {
        super();
        permissionLauncher = Launchers.register(this, this::onStoragePermission);
        treeLauncher = registerForActivityResult(new OpenTreeContract(), this::onTreeChosen);
    }

    /**
     * Returns fragment arguments, not a fragment. isDraggable reads the flag back and treats a
     * missing key as true.
     */
    public static Bundle newInstance(boolean draggable) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("draggable", draggable);
        return bundle;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        HorizontalScrollView hScroll = new ViewBuilder<>(new HorizontalScrollView(requireContext()), 
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    DimensionUtil.dp(requireContext(), 36)
                ))
                .apply(view -> {
                    view.setHorizontalScrollBarEnabled(false);
                    view.setVerticalScrollBarEnabled(false);
                })
                .build();

        filterGroup = new ViewBuilder<>(new FilterRadioGroup(requireContext()), 
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                .paddingHorizontal(DimensionUtil.dp(requireContext(), 12))
                .paddingVertical(TypedValue.COMPLEX_UNIT_DIP, 2)
                .apply(this::populateFilters)
                .build();

        listView = new ViewBuilder<>(new ScrollRecyclerView(requireContext()), 
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0
                ))
                .weight(1.0f)
                .apply(view -> {
                    AccessibilityUtils.applyListStyle(view);
                    AccessibilityUtils.setAccessibleItems(view);
                })
                .build();

        emptyView = new ViewBuilder<>(new TextView(requireContext()), 
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0
                ))
                .weight(1.0f)
                .apply(this::styleEmptyView)
                .build();

        bottomBar = new ViewBuilder<>(new ActionBarView(requireContext()), 
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                .layoutGravity(Gravity.BOTTOM)
                .apply(this::setupBottomBar)
                .build();

        LinearLayout mainContainer = new ViewBuilder<>(new LinearLayout(requireContext()), 
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                .apply(view -> view.setOrientation(LinearLayout.VERTICAL))
                .build();

        hScroll.addView(filterGroup);
        mainContainer.addView(hScroll);
        mainContainer.addView(listView);
        mainContainer.addView(emptyView);
        mainContainer.addView(bottomBar);

        return mainContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registering against the view lifecycle owner removes the back callback when the view is
        // destroyed, so a recreated view does not stack a second copy.
        super.onViewCreated(view, savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                backCallback
        );
        filterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Starts from the current filter, so a checked id not listed below leaves the
                // filter unchanged and triggers no reload.
                int newFilter = getFilterType(FileBrowserFragment.this);
                if (checkedId == R.id.id003e) {
                    newFilter = FILTER_ALL;
                } else if (checkedId == R.id.id003f) {
                    newFilter = FILTER_EXE;
                } else if (checkedId == R.id.id0040) {
                    newFilter = FILTER_ARCHIVE;
                } else if (checkedId == R.id.id0042) {
                    newFilter = FILTER_DOCUMENT;
                } else if (checkedId == R.id.id0043) {
                    newFilter = FILTER_IMAGE;
                } else if (checkedId == R.id.id0045) {
                    newFilter = FILTER_VIDEO;
                } else if (checkedId == R.id.id0044) {
                    newFilter = FILTER_OTHER;
                } else if (checkedId == R.id.id0041) {
                    newFilter = FILTER_AUDIO;
                }
                // Reloads with reset only when the category really changes. Re-checking the same
                // chip costs nothing.
                if (newFilter != getFilterType(FileBrowserFragment.this)) {
                    setFilterType(FileBrowserFragment.this, newFilter);
                    refreshItems(FileBrowserFragment.this, true);
                }
            }
        });
        

        // Both additions and removals only rebind the matching media row. refreshMediaRow skips
        // ids that are not in the list or no longer found in the index.
        MediaIndex.Listener mediaListener = new MediaIndex.Listener() {
            
            @Override
            public void onMediaAdded(long mediaId) {
                refreshItemById(FileBrowserFragment.this, mediaId);
            }
            
            @Override
            public void onMediaRemoved(long mediaId) {
                refreshItemById(FileBrowserFragment.this, mediaId);
            }
        };
        mediaIndex = new MediaIndex(requireContext(), mediaListener);
        mediaIndex.init(requireContext());
        database = FileDatabase.get(requireContext());
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Change animations are off, so frequent per-row updates such as progress payloads rebind
        // in place without a cross-fade.
        animator.setSupportsChangeAnimations(false);
        listView.setItemAnimator(animator);
        headerProvider.setLabeler(new app.browser.core.list.DateSectionLabeler(requireContext()));
        // The decoration asks headerProvider for the section element of each position, so the
        // cache must stay the same length as the adapter's items.
        SectionHeaderDecoration decoration = new SectionHeaderDecoration(requireContext(), headerProvider::sectionAt);
        decoration.setHeaderColor(ThemeColors.resolve(requireContext(), R.attr.attr0008));
        listView.addItemDecoration(decoration);
        fileList = new ObservableList<>();
        selectionManager = new SelectionState();
        SelectionState.Listener selectionListener = new SelectionState.Listener() {
            
            @Override
            public void onCountChanged(int count) {
                // Example: with 3 rows and a count of 3, the select-all action gets its
                // all-selected title. With 0 rows it never does, even though the count is 0 as
                // well.
                int totalCount = getAdapter(FileBrowserFragment.this).getCount();
                boolean allSelected = totalCount > 0 && getAdapter(FileBrowserFragment.this).getCount() == count;
                getSelectAllItem(FileBrowserFragment.this).setTitle(allSelected 
                    ? FileBrowserFragment.this.getString(R.string.str008d) 
                    : FileBrowserFragment.this.getString(R.string.str02c4));
                // Delete is disabled and not highlighted at a count of zero. At any positive count
                // its title carries the count through a format string.
                getDeleteItem(FileBrowserFragment.this).setDisabled(count <= 0);
                getDeleteItem(FileBrowserFragment.this).setHighlighted(count > 0);
                String deleteLabel = (count == 0) 
                    ? FileBrowserFragment.this.getString(R.string.str0013)
                    : FileBrowserFragment.this.getString(R.string.str00e1, count);
                getDeleteItem(FileBrowserFragment.this).setTitle(deleteLabel);
                getBottomBar(FileBrowserFragment.this).updateActions(
                    getSelectAllItem(FileBrowserFragment.this), 
                    getDeleteItem(FileBrowserFragment.this)
                );
            }
            
            @Override
            public void onActiveChanged(boolean selectionMode) {
                // Every row is rebound because each row's look depends on the selection mode. The
                // bar is then swapped, and on entering the mode the labels are primed with the
                // current count, since onCountChanged may not fire on its own.
                getAdapter(FileBrowserFragment.this).setSelectionMode(selectionMode);
                getAdapter(FileBrowserFragment.this).notifyAllChanged();
                applySelectionMode(FileBrowserFragment.this, selectionMode);
                if (selectionMode) {
                    onCountChanged(getSelectionManager(FileBrowserFragment.this).getCount());
                }
            }
        };
        selectionManager.setListener(selectionListener);
        fileAdapter = new FileAdapter(fileList.getItems());
        fileAdapter.setOnItemClickListener(this::onItemClicked);
        fileAdapter.setOnItemLongClickListener(this::onItemLongClicked);
        fileAdapter.setOnItemActionListener(this::onItemAction);
        fileAdapter.setSelectableChecker(this::isItemSelected);
        listView.setAdapter(fileAdapter);
        // Swipe selection maps straight onto the selection state, and only rows whose selection
        // really changed are rebound. Every position can be selected.
        SwipeCallback swipeCallback = new SwipeCallback() {
            
            @Override
            public boolean isSelected(int position) {
                return getSelectionManager(FileBrowserFragment.this).isSelected(position);
            }
            
            @Override
            public void setSelected(int position, boolean selected) {
                boolean changed = getSelectionManager(FileBrowserFragment.this).setSelected(position, selected);
                if (changed) {
                    getAdapter(FileBrowserFragment.this).refresh(position);
                }
            }
            
            @Override
            public boolean canSelect(int position) {
                return true;
            }
        };
        touchHelper = new SwipeHelper(requireContext(), swipeCallback);
        // 48 dp is negative in left-to-right layouts and positive in right-to-left ones, so the
        // offset follows the reading direction.
        int swipeThreshold = DimensionUtil.dp(requireContext(), 
            LayoutDirection.isRtl(requireContext()) ? 48 : -48);
        touchHelper.setSwipeOffset(swipeThreshold);
        touchHelper.setStateListener(new SwipeHelper.SwipeStateListener() {
            
            @Override
            public void onSwipeLocked(boolean locked) {
                applySwipeEnabled(FileBrowserFragment.this, !locked);
            }
            
            @Override
            public void onSwipeEnded(boolean completed) {}
        });
        listView.addOnItemTouchListener(touchHelper);
        // The list listener is attached before the first load, so the reset from loadItems reaches
        // the header cache, the adapter and the empty view.
        registerListListener();
        loadItems(true);
        currentDir = FileRepositoryProvider.instance().getRootPath();
        bottomBar.setOnActionClickListener(this::onBottomAction);
    }
    
    /**
     * Chip order on screen differs from the numeric filter values. The "all" chip is checked here,
     * before onViewCreated attaches the change listener, so this initial check does not trigger a
     * reload.
     */
    private void populateFilters(FilterRadioGroup group) {
        List<FilterRadioGroup.Option> options = new ArrayList<>();
        options.add(new FilterRadioGroup.Option(R.id.id003e, getString(R.string.str010f)));
        options.add(new FilterRadioGroup.Option(R.id.id0042, getString(R.string.str0113)));
        options.add(new FilterRadioGroup.Option(R.id.id0040, getString(R.string.str0111)));
        options.add(new FilterRadioGroup.Option(R.id.id003f, getString(R.string.str0110)));
        options.add(new FilterRadioGroup.Option(R.id.id0043, getString(R.string.str0114)));
        options.add(new FilterRadioGroup.Option(R.id.id0045, getString(R.string.str0116)));
        options.add(new FilterRadioGroup.Option(R.id.id0041, getString(R.string.str0112)));
        options.add(new FilterRadioGroup.Option(R.id.id0044, getString(R.string.str0115)));
        group.setFilters(options);
        group.check(R.id.id003e);
    }
    
    /**
     * Initial bar state outside selection mode: the link action is visible, select-all and delete
     * are hidden, and delete also starts disabled until onCountChanged enables it. The select
     * toggle sits at the end.
     */
    private void setupBottomBar(ActionBarView bar) {
        linkItem = new ActionBarView.Action(R.id.id00ae, getString(R.string.str0022));
        selectAllItem = new ActionBarView.Action(R.id.id00b6, getString(R.string.str02c4));
        selectAllItem.setHidden(true);
        deleteItem = new ActionBarView.Action(R.id.id00af, getString(R.string.str0013));
        deleteItem.setDestructive(true);
        deleteItem.setDisabled(true);
        deleteItem.setHidden(true);
        selectItem = new ActionBarView.Action(R.id.id00b0, getString(R.string.str0018));
        bar.addAction(linkItem);
        bar.addAction(selectAllItem);
        bar.addAction(deleteItem);
        bar.addEndAction(selectItem);
    }

    /**
     * A null URI means the picker returned nothing, and the pending item is left untouched.
     * Otherwise read and write access to the tree is made persistent, the tree becomes the new
     * root, and the parked save is retried against it.
     */
    private void onTreeChosen(Uri treeUri) {
        if (treeUri == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            requireContext().getContentResolver().takePersistableUriPermission(
                    treeUri, 
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
        }
        String uriString = treeUri.toString();
        FileRepositoryProvider.instance().setRootPath(uriString);
        // The root is read back from the provider rather than reused from uriString, so currentDir
        // matches whatever form the provider stores.
        currentDir = FileRepositoryProvider.instance().getRootPath();
        savePendingItem();
    }

    private void openLink(String path, View anchor) {
        Analytics.openUrl(requireContext(), path);
    }

    /**
     * Boxes the result so it can be emitted from a Single on the IO thread.
     */
    private Boolean removeItemAsync(FileEntry item, boolean force) {
        return removeItem(item, force);
    }

    private void copyText(String text, View view) {
        Toasts.copyText(requireContext(), text, R.string.str03a0);
    }

    /**
     * Runs on the main thread after the removal. Only a successful removal drops the row, and that
     * row removal updates headers and the empty state through the list listener.
     */
    private void removeIfDeleted(int position, Boolean deleted) {
        if (deleted) {
            fileList.removeAt(position);
        }
    }

    /**
     * Called with the menu's row id. The open-with branch reads the entry again from the adapter
     * by position, while the QR branch uses the entry captured when the menu was built.
     */
    private void onItemMenuSelected(int position, FileEntry item, AdapterView<?> parent, View view, int which, long id) {
        switch ((int) id) {
            case ITEM_RENAME:
                showRenameDialog(position);
                break;
            case ITEM_DELETE:
                showDeleteDialog(position);
                break;
            case ITEM_REMOVE:
                showRemoveDialog(position);
                break;
            case ITEM_COPY_PATH:
                copyItemPath(position);
                break;
            case ITEM_SHARE:
                shareItem(position);
                break;
            case ITEM_OPEN_WITH:
                FileEntry currentItem = fileAdapter.getItem(position);
                openItem(currentItem, true);
                break;
            case ITEM_SCAN_QR:
                showQrDialog(item.getId(), item.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the IO thread. Entries that are not plain files are always removed with force, and
     * plain files are forced only when result.checked is set. Example: with three selected
     * positions where the middle removal fails, the returned array holds only the first and third
     * positions.
     */
    private int[] removeSelectedItems(DialogBuilder.Result result) {
        int[] positions = selectionManager.getSelectedPositions(true);
        int[] deletable = new int[positions.length];
        int count = 0;
        for (int pos : positions) {
            FileEntry item = fileAdapter.getItem(pos);
            // For a plain file, force follows result.checked. For any other type it is always
            // true.
            boolean force = !FileTypes.isFile(item.getType()) || result.checked;
            if (removeItem(item, force)) {
                deletable[count++] = pos;
            }
        }
        // Only the positions that were actually removed
        return Arrays.copyOf(deletable, count);
    }

    private void refreshRow(int position) {
        fileAdapter.refresh(position);
    }

    /**
     * Applies the positions from removeSelectedItems on the main thread, one removeAt at a time,
     * and then leaves selection mode.
     */
    private void removeIndices(int[] indices) {
        for (int idx : indices) {
            fileList.removeAt(idx);
        }
        selectionManager.setActive(false);
    }

    /**
     * When it is renamed in place, the existing URI is returned unchanged. Otherwise a new document
     * is created in the parent and the old one is renamed onto it. Null means that rename failed.
     */
    private Uri resolveDestinationUri(FileEntry item, String newName, String mimeType) {
        // Runs on the IO thread from renameItem. Returning null makes Maybe.fromCallable complete
        // without a value, so applyNewUri is skipped when the rename fails.
        if (DocumentFiles.renameInPlace(requireContext(), item.getUri(), newName)) {
            return item.getUri();
        } else {
            String parentPath = item.getParent();
            Uri newUri = DocumentFiles.createDocument(
                requireContext(), 
                parentPath, 
                newName, 
                mimeType
            );
            if (DocumentFiles.renameDocument(requireContext(), item.getUri(), newUri)) {
                return newUri;
            }
            return null;
        }
    }

    /**
     * The stored name is read back from the document at newUri rather than taken from the typed
     * text, so it matches what the provider actually assigned. A null MIME type keeps the old one.
     * The database write comes before the row refresh.
     */
    private void applyNewUri(FileEntry item, String mimeType, Uri newUri) {
        item.setName(DocumentFiles.getDisplayName(requireContext(), newUri));
        if (mimeType != null) {
            item.setMimeType(mimeType);
        }
        item.setUri(newUri);
        database.update(item);
        refreshItem(item, false);
    }

    /**
     * Dispatches bottom bar actions by id. The select action toggles selection mode, and the
     * listener on the selection state then swaps the bar.
     */
    private void onBottomAction(View view, ActionBarView.Action item) {
        int itemId = item.getId();
        if (itemId == R.id.id00ae) {
            showAddLinkDialog();
        } else if (itemId == R.id.id00b0) {
            SelectionState selection = selectionManager;
            selection.setActive(!selection.isActive());
        } else if (itemId == R.id.id00b6) {
            int totalCount = fileAdapter.getCount();
            if (totalCount == 0) {
                return;
            }
            // Example: with 5 rows and 2 selected, the whole range 0 to 5 is selected. The next
            // press sees 5 of 5 and clears them. The adapter range is refreshed in both cases.
            int endPosition = 0 + totalCount;
            boolean allSelected = endPosition == selectionManager.getCount();
            if (!allSelected) {
                selectionManager.selectRange(0, totalCount);
            } else {
                selectionManager.deselectRange(0, totalCount);
            }
            fileAdapter.refreshRange(0, endPosition);
        } else if (itemId == R.id.id00af) {
            showDeleteSelectedDialog();
        }
    }

    /**
     * Selection mode shows select-all and delete and hides the link action. Outside it the reverse
     * holds. The select action switches between its two titles.
     */
    public final void updateSelectionBar(boolean selectionMode) {
        ActionBarView.Action bottomItem = selectItem;
        String label = getString(selectionMode ? R.string.str0106 : R.string.str0018);
        bottomItem.setTitle(label);
        selectAllItem.setHidden(!selectionMode);
        deleteItem.setHidden(!selectionMode);
        linkItem.setHidden(selectionMode);
        bottomBar.updateActions(selectItem, selectAllItem, deleteItem, linkItem);
    }

    /**
     * Applies only to draggable instances. The swipe-back container is looked up by id in this
     * fragment's view tree, and nothing happens if it is absent.
     */
    public final void setSwipeEnabled(boolean enabled) {
        if (!isDraggable()) {
            return;
        }
        View rootView = requireView();
        View swipeView = rootView.findViewById(DimensionUtil.SWIPE_BACK_ID);
        SwipeBackActivity swipeActivity = (SwipeBackActivity) swipeView;
        if (swipeActivity != null) {
            swipeActivity.setGestureEnabled(enabled);
        }
    }

    public final void shareItem(int position) {
        // Returns silently without the permission. Otherwise the document is shared with its MIME
        // type, and when that fails a non-empty path is shared as plain text instead.
        boolean hasPermission = AppInfo.hasPermission(this, 2);
        if (!hasPermission) {
            return;
        }
        FileEntry item = fileList.get(position);
        Uri itemUri = item.getUri();
        String mimeType = item.getMimeType();
        boolean canOpen = FileIntents.shareDocument(requireContext(), itemUri, mimeType);
        if (!canOpen) {
            String itemPath = item.getPath();
            if (itemPath != null && !itemPath.isEmpty()) {
                FileIntents.shareText(requireContext(), item.getPath());
            }
        }
    }

    /**
     * Runs on the IO thread. The stream is closed by try-with-resources, and BitmapFactory returns
     * null for data it cannot decode.
     */
    private Bitmap decodeBitmap(FileEntry entry) throws IOException {
        Uri uri = entry.getUri();
        try (InputStream stream = requireContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream);
        }
    }

    /**
     * Runs on the main thread. A failed load and a null text are both cached as an empty string,
     * so showItemMenu will not start another lookup for this id.
     */
    private void onQrTextLoaded(long itemId, int token, int position, LoadResult result) {
        String qrText = result.isSuccess() ? (String) result.getData() : null;
        String finalText = StringUtils.orEmpty(qrText);
        qrTexts.put(itemId, finalText);
        WeakReference<DialogBuilder> ref = menuRef;
        DialogBuilder dialog = ref == null ? null : ref.get();
        // Re-open the menu only if it is still showing for the latest request
        boolean shouldUpdate = !finalText.isEmpty() 
            && qrToken == token 
            && dialog != null 
            && dialog.isShowing();
        if (shouldUpdate) {
            View anchorView = null;
            // The row may have scrolled away since the request. Without an attached view for the
            // position, the menu is not redrawn, although the text stays cached.
            RecyclerView.LayoutManager lm = listView.getLayoutManager();
            if (lm != null) {
                anchorView = lm.findViewByPosition(position);
            }
            if (anchorView == null) {
                return;
            }
            showItemMenu(anchorView, position);
        }
    }

    /**
     * When the document is readable it is deleted first. proceed stays true when the document is
     * unreadable, and in the moved-to-current-folder case. Afterwards the access check either
     * stops the flow with a toast, parks the entry through requestStorageAccess, or lets the
     * database update and the dropped event go ahead.
     */
    private void onDeleteConfirmed(FileEntry item, View view, DialogBuilder.Result result) {
        boolean proceed = true;
        if (DocumentFiles.canRead(requireContext(), item.getUri())) {
            boolean deleted = DocumentFiles.deleteDocument(requireContext(), item.getUri());
            // A file that could not be deleted elsewhere is moved to the current folder instead
            if (!deleted && !currentDir.equals(item.getParent())) {
                item.setParent(currentDir);
            } else {
                proceed = deleted;
            }
        }
        if (!proceed) {
            return;
        }
        int checkResult = AccessChecker.check(requireContext(), item, currentDir);
        if (checkResult == AccessChecker.REFUSED) {
            Toasts.toast(requireContext(), R.string.str010d);
            return;
        } else if (checkResult == AccessChecker.NEEDS_ACCESS) {
            requestStorageAccess(item);
            return;
        }
        database.update(item);
        FileEvents.onFileDropped(requireContext(), item.getId());
    }

    /**
     * In selection mode a long press starts drag selection from this row. Otherwise it opens the
     * item menu. The press is consumed in both cases.
     */
    private boolean onItemLongClicked(View view, int position) {
        if (selectionManager.isActive()) {
            touchHelper.startSelection(true, position);
            return true;
        }
        showItemMenu(view, position);
        return true;
    }

    /**
     * A folder only raises the folder event. For other entries the access check decides: CHANGED
     * saves first and then continues, REFUSED shows a toast, and NEEDS_ACCESS parks the entry
     * until access is granted. Only the first case and an unchanged result reach the saved event.
     */
    private void onItemAction(View view, FileEntry item) {
        boolean isFolder = FileTypes.isFolder(item.getType());
        if (isFolder) {
            FileEvents.onFolderEntered(requireContext(), item.getId());
            return;
        }
        int accessResult = AccessChecker.check(requireContext(), item, currentDir);
        if (accessResult == AccessChecker.CHANGED) {
            database.update(item);
        } else if (accessResult == AccessChecker.REFUSED) {
            Toasts.toast(requireContext(), R.string.str010d);
            return;
        } else if (accessResult == AccessChecker.NEEDS_ACCESS) {
            requestStorageAccess(item);
            return;
        }
        FileEvents.onItemSaved(requireContext(), item.getId());
    }

    private boolean isItemSelected(int position, FileEntry item) {
        return selectionManager.isSelected(position);
    }

    /**
     * Returns early when the typed name only differs in letter case, for example "Report.pdf" to
     * "report.PDF".
     */
    private void renameItem(FileEntry item, View view, DialogBuilder.Result result) {
        // A missing or blank name leaves the item as it is.
        boolean hasText = !ThemeColors.isEmptyAt(result.edits, 1);
        if (!hasText) {
            return;
        }
        String newName = result.edits[0];
        boolean sameName = item.getName().equalsIgnoreCase(newName);
        if (sameName) {
            return;
        }
        // dotIndex above 0 ignores a leading dot, so ".env" keeps its MIME type while "notes.txt"
        // looks up "txt". For "a.tar.gz" only "gz" is used.
        int dotIndex = newName.lastIndexOf('.');
        String currentMimeType = item.getMimeType();
        String newMimeType = null;
        if (dotIndex > 0) {
            String extension = newName.substring(dotIndex + 1);
            newMimeType = MimeTypes.getMimeType(extension, currentMimeType);
        }
        final String finalMimeType = newMimeType;
        // The document work runs on the IO thread, and the result is applied on the main thread
        // only while the view lifecycle is alive. Errors are logged.
        Maybe.fromCallable(() -> resolveDestinationUri(item, newName, finalMimeType))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(newUri -> applyNewUri(item, finalMimeType, newUri), Logger::error);
    }

    /**
     * Static accessors that take the fragment explicitly. The anonymous listeners in this class
     * reach fields and methods through them, and each one only reads, writes or forwards.
     */
    public static SelectionState getSelectionManager(FileBrowserFragment fragment) {
        return fragment.selectionManager;
    }

    public static int getFilterType(FileBrowserFragment fragment) {
        return fragment.filterType;
    }

    public static SelectionCache getHeaderProvider(FileBrowserFragment fragment) {
        return fragment.headerProvider;
    }

    /**
     * Returns the value it stored.
     */
    public static int setFilterType(FileBrowserFragment fragment, int type) {
        fragment.filterType = type;
        return type;
    }

    public static void setEmptyVisible(FileBrowserFragment fragment, boolean show) {
        fragment.showEmptyState(show);
    }

    public static ObservableList<FileEntry> getItemList(FileBrowserFragment fragment) {
        return fragment.fileList;
    }

    public static void refreshItems(FileBrowserFragment fragment, boolean refresh) {
        fragment.loadItems(refresh);
    }

    public static void refreshItemById(FileBrowserFragment fragment, long id) {
        fragment.refreshMediaRow(id);
    }

    public static FileAdapter getAdapter(FileBrowserFragment fragment) {
        return fragment.fileAdapter;
    }

    public static void applySelectionMode(FileBrowserFragment fragment, boolean selectionMode) {
        fragment.updateSelectionBar(selectionMode);
    }

    public static ActionBarView.Action getSelectAllItem(FileBrowserFragment fragment) {
        return fragment.selectAllItem;
    }

    public static ActionBarView.Action getDeleteItem(FileBrowserFragment fragment) {
        return fragment.deleteItem;
    }

    /**
     * Removes on the IO thread, then drops the returned rows and leaves selection mode on the main
     * thread. Failures are logged and nothing is dropped from the list.
     */
    private void deleteSelected(View view, DialogBuilder.Result result) {
        Single.fromCallable(() -> removeSelectedItems(result))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(indices -> removeIndices(indices), Logger::error);
    }

    private void confirmRemove(boolean removeFromDisk, FileEntry item, int position, View view, DialogBuilder.Result result) {
        // Example: for an external entry or a non-file, removeFromDisk is false, so force is true.
        // For a plain file, force follows result.checked.
        boolean force = !removeFromDisk || result.checked;
        Single.fromCallable(() -> removeItemAsync(item, force))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(removed -> removeIfDeleted(position, removed), Logger::error);
    }

    private void requestTreeAccess(FileEntry item, Uri parentUri, View view, DialogBuilder.Result result) {
        // The entry is parked before the picker opens, so onTreeChosen can finish the save. A
        // failed launch is logged and the entry stays parked.
        pendingItem = item;
        try {
            treeLauncher.launch(parentUri);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void onLinkAdded(View view, DialogBuilder.Result result) {
        // Both edits must be present: the first holds the URL and the second the optional name.
        if (result.edits == null || result.edits.length < 2) {
            return;
        }
        String url = result.edits[0];
        boolean isValidUrl = UrlTools.instance.isHttpOrHttps(url) && UrlTools.instance.isParsable(url);
        if (!isValidUrl) {
            Toasts.toast(requireContext(), R.string.str008e);
            return;
        }
        String linkName = result.edits[1];
        // An empty name is derived from the URL.
        if (linkName == null || linkName.isEmpty()) {
            linkName = FileNames.fromUrl(url, null, null);
        }
        // Example: a name of "clip.mp4" looks up "mp4" with octet-stream as the fallback. A name
        // without a dot, or starting with its only dot, keeps octet-stream.
        String mimeType = "application/octet-stream";
        int dotIndex = linkName.lastIndexOf('.');
        if (dotIndex > 0) {
            String extension = linkName.substring(dotIndex + 1);
            mimeType = MimeTypes.getMimeType(extension, "application/octet-stream");
        }
        FileEntry newItem = new FileEntry();
        newItem.setName(linkName);
        newItem.setParent(currentDir);
        newItem.setPath(url);
        newItem.setLinked(true);
        newItem.setStatus(FileEntry.STATUS_PENDING);
        newItem.setMimeType(mimeType);
        newItem.setPriority(90);
        // The access check runs before the insert. On NEEDS_ACCESS the unsaved entry, which still
        // has id 0, is parked, so savePendingItem inserts it later.
        int accessResult = AccessChecker.check(requireContext(), newItem, currentDir);
        if (accessResult == AccessChecker.REFUSED) {
            Toasts.toast(requireContext(), R.string.str010d);
            return;
        } else if (accessResult == AccessChecker.NEEDS_ACCESS) {
            requestStorageAccess(newItem);
            return;
        }
        long itemId = database.insert(newItem);
        newItem.setId(itemId);
        // A positive id counts as inserted.
        boolean inserted = itemId > 0;
        if (inserted) {
            FileEvents.onItemSaved(requireContext(), itemId);
            // With "all" already shown, the new entry is placed at the top directly. Otherwise
            // checking "all" fires the filter listener, whose reload brings the entry in.
            if (filterGroup.getCheckedRadioButtonId() == R.id.id003e) {
                fileList.add(0, newItem);
            } else {
                filterGroup.check(R.id.id003e);
            }
            listView.scrollToPosition(0);
        }
    }

    public static ActionBarView getBottomBar(FileBrowserFragment fragment) {
        return fragment.bottomBar;
    }

    public static void applySwipeEnabled(FileBrowserFragment fragment, boolean enabled) {
        fragment.setSwipeEnabled(enabled);
    }

    /**
     * Takes no grant result. savePendingItem runs the access check again and keeps the entry
     * parked if access is still missing.
     */
    private void onStoragePermission() {
        savePendingItem();
    }

    public final void registerListListener() {
        // Keeps the header cache, the adapter and the empty view in step with fileList. Each
        // handler updates the header cache before notifying the adapter, so the decoration never
        // reads a stale length.
        ListObserver<FileEntry> observer = new ListObserver<FileEntry>() {
            
            @Override
            public void onReset(List<FileEntry> list) {
                // Dates are multiplied by 1000 here and in onInserted, so both paths give the
                // labeler values on the same scale.
                headerProvider.rebuild(list, item -> item.getDate() * 1000L);
                fileAdapter.notifyAllChanged();
                FileBrowserFragment fragment = FileBrowserFragment.this;
                setEmptyVisible(fragment, list.isEmpty());
            }
            
            @Override
            public void onInserted(int index, FileEntry item) {
                headerProvider.add(item.getDate() * 1000L);
                fileAdapter.notifyInserted(index);
                setEmptyVisible(FileBrowserFragment.this, false);
            }
            
            @Override
            public void onRemoved(int index, FileEntry item) {
                // The header element is read before removeAt drops it. If the removed row carried
                // a header, the row that moves up into its place is rebound.
                SelectionItem element = headerProvider.sectionAt(index);
                headerProvider.removeAt(index);
                fileAdapter.notifyRemoved(index);
                if (element.hasHeader()) {
                    fileAdapter.notifyChanged(index, Boolean.FALSE);
                }
                FileBrowserFragment fragment = FileBrowserFragment.this;
                ObservableList<FileEntry> items = getItemList(fragment);
                setEmptyVisible(fragment, items.isEmpty());
            }
            
            @Override
            public void onChanged(int index, FileEntry item, Object payload) {
                // The payload passes straight through. refreshItem sends 1 for progress updates
                // and null for full rebinds.
                fileAdapter.notifyChanged(index, payload);
            }
        };
        fileList.addListener(observer);
    }

    @Override
    public void onProgress(FileEntry item, long current, long total) {
        // Progress sends a partial payload. State changes below rebind the whole row.
        refreshItem(item, true);
    }

    @Override
    public void onItemStateChanged(FileEntry item, int oldState, int newState) {
        refreshItem(item, false);
    }

    @Override
    public void onDestroyView() {
        // Releases the index created in onViewCreated while the context is still attached, before
        // the base class tears the view down.
        mediaIndex.release(requireContext());
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Listeners are added here and removed in onStop, so row refreshes only arrive while the
        // fragment is started.
        database.addProgressListener(this);
        database.addItemListener(this);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads without a reset, so entries changed elsewhere show up again without
        // re-notifying the selection count.
        loadItems(false);
    }

    @Override
    public void onStop() {
        database.removeProgressListener(this);
        database.removeItemListener(this);
        super.onStop();
    }

    @Override
    public void setupDragBehavior() {
        boolean isDraggable = isDraggable();
        if (isDraggable) {
            super.setupDragBehavior();
        }
    }

    @Override
    public boolean isDraggable() {
        // Missing arguments or a missing key both count as draggable.
        Bundle args = getArguments();
        boolean draggable = true;
        if (args != null) {
            draggable = args.getBoolean("draggable", true);
        }
        return draggable;
    }

    @Override
    public void setupToolbar(ToolbarMenu toolbar) {
        super.setupToolbar(toolbar);
        ToolbarUtils.setTitle(toolbar, getString(R.string.str0017));
    }

    /**
     * Three storage kinds are handled. External entries go through StorageFiles, and media entries
     * are removed from the index and always report success. Database entries delete their row
     * first, and only on success is the document deleted when forced and the highlighter
     * cancellation scheduled.
     */
    public final boolean removeItem(FileEntry item, boolean forceDelete) {
        boolean success;
        if (item instanceof ExternalEntry) {
            success = StorageFiles.removeExternal(requireContext(), item);
        } else if (item instanceof MediaEntry) {
            mediaIndex.remove(item.getId(), forceDelete);
            success = true;
        } else {
            success = database.delete(item.getId());
            if (success) {
                if (forceDelete) {
                    DocumentFiles.deleteDocument(requireContext(), item.getUri());
                }
                // The instance is fetched now, but the cancel runs 500 ms later on the list's
                // message queue.
                Highlighter highlighter = Highlighter.instance(requireContext());
                // The notification is cancelled 500 ms later, and only when a highlighter exists.
                listView.postDelayed(() -> {
                    if (highlighter != null) {
                        highlighter.cancel(item.getId());
                    }
                }, 500L);
            }
        }
        return success;
    }

    /**
     * Example: "Song.MP3" gives extension "mp3", then a MIME lookup, then a category compared with
     * filterType. ".nomedia" has its only dot at index 0, so extension and MIME type stay empty
     * and the entry counts as other.
     */
    public final boolean matchesFilter(FileEntry item) {
        boolean matches;
        if (filterType == FILTER_ALL) {
            return true;
        }
        int extIndex = item.getName().lastIndexOf('.');
        String extension = "";
        String mimeType = "";
        if (extIndex > 0) {
            extension = item.getName().substring(extIndex + 1);
            String extLower = extension.toLowerCase(Locale.ROOT);
            mimeType = MimeTypes.getMimeType(extLower, "");
            extension = extLower;
        }
        int detectedType = classifyFileType(extension, mimeType);
        matches = filterType == detectedType;
        return matches;
    }

    // Maps an extension and MIME type to one of the filter categories
    public final int classifyFileType(String extension, String mimeType) {
        // A MIME prefix wins over the extension. Example: "notes.pdf" with MIME type
        // application/pdf passes the audio, video and image checks, is not apk or xapk, has no
        // text/ prefix, and matches ",pdf," in the document list, so it is a document.
        if (TextUtils.isEmpty(extension) && TextUtils.isEmpty(mimeType)) {
            return FILTER_OTHER;
        }
        if (mimeType.startsWith("audio/")) {
            return FILTER_AUDIO;
        }
        if (mimeType.startsWith("video/")) {
            return FILTER_VIDEO;
        }
        if (mimeType.startsWith("image/")) {
            return FILTER_IMAGE;
        }
        if (extension.equals("apk") || extension.equals("xapk")) {
            return FILTER_EXE;
        }
        boolean isTextFile = mimeType.startsWith("text/");
        // Both the list and the extension are wrapped in commas, so only whole entries match.
        // Example: "pt" cannot match inside ",ppt,", and "z" matches only the standalone ",z,"
        // entry, not "bz" or "7z".
        boolean isTextExtension = !extension.isEmpty() 
            && ",mht,docx,doc,xml,xul,xls,xlsx,json,jsonld,epub,js,pdf,ppt,pptx,ts,azw,rtf,odp,ods,odt,sh,php,py,".contains("," + extension + ",");
        if (isTextFile || isTextExtension) {
            return FILTER_DOCUMENT;
        }
        boolean isArchiveExtension = !extension.isEmpty() 
            && ",zip,rar,gz,7z,tar,gtar,bz,bz2,xz,lzma,z,arj,cab,lzh,iso,jar,ace,tgz,".contains("," + extension + ",");
        if (isArchiveExtension) {
            return FILTER_ARCHIVE;
        }
        return FILTER_OTHER;
    }

    /**
     * Collection runs on the IO thread, and the result is applied on the main thread only while
     * the view lifecycle is alive. resetList only controls whether the selection count is
     * re-announced.
     */
    public final void loadItems(boolean resetList) {
        Single.fromCallable(() -> collectItems())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(items -> updateItems(resetList, items), Logger::error);
    }

    private void updateItems(boolean resetList, List<FileEntry> items) {
        // An empty result ends selection mode. A non-empty one keeps it in whatever state it was.
        selectionManager.setActive(selectionManager.isActive() && !items.isEmpty());
        if (resetList && selectionManager.isActive()) {
            selectionManager.notifyCount();
        }
        fileList.replaceItems(items);
    }

    /**
     * Runs on the IO thread. It merges database rows, external root files and media entries, keeps
     * those that match the current filter, and sorts the rest.
     */
    private List<FileEntry> collectItems() {
        List<FileEntry> items = new ArrayList<>();
        items.addAll(database.getAll());
        items.addAll(StorageFiles.listExternal(requireContext(), StorageFiles.ROOT));
        items.addAll(mediaIndex.getAll());
        
        List<FileEntry> filtered = new ArrayList<>();
        for (FileEntry item : items) {
            boolean matches = matchesFilter(item);
            if (matches) {
                filtered.add(item);
            }
        }
        
        // Newest first, then by descending id
        Collections.sort(filtered, (a, b) -> {
            // Example: dates 100 and 200 put the 200 entry first. Equal dates with ids 5 and 9 put
            // id 9 first. The long difference is reduced to its sign, because compare must return
            // an int.
            long comparison = b.getDate() - a.getDate();
            if (comparison == 0) {
                comparison = b.getId() - a.getId();
            }
            return comparison > 0 ? 1 : comparison < 0 ? -1 : 0;
        });
        return filtered;
    }

    public final void showEmptyState(boolean show) {
        // Returns early when the list's visibility already matches the request, so repeated calls
        // leave the select action and the filter row alone.
        boolean isHidden = listView.getVisibility() == View.GONE;
        if (show == isHidden) {
            return;
        }
        selectItem.setDisabled(show);
        bottomBar.updateAction(selectItem);
        if (show) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // The filter row is hidden only when "all" is empty. Under any other filter it stays
            // visible, so another category can still be picked.
            if (filterType == FILTER_ALL) {
                filterGroup.setVisibility(View.GONE);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            filterGroup.setVisibility(View.VISIBLE);
        }
    }

    public final void openItem(FileEntry item, boolean forceChooser) {
        boolean isNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // Below API 24 a permission check must pass first. Non-file entries and null entries
        // return without any message.
        boolean permissionGranted = isNougat || AppInfo.hasPermission(this, 0);
        if (!permissionGranted || item == null || !FileTypes.isFile(item.getType())) {
            return;
        }
        if (!DocumentFiles.canRead(requireContext(), item.getUri())) {
            Toasts.toast(requireContext(), R.string.str015e);
            return;
        }
        boolean opened = false;
        // Unless a chooser is forced, a direct launch is tried first. When it throws, or when a
        // chooser is forced, the chooser is shown only if some activity resolves the intent.
        if (!forceChooser) {
            try {
                Intent intent = FileIntents.createIntent(item);
                requireContext().startActivity(intent);
                opened = true;
            } catch (Exception ignored) {
            }
        }
        if (!opened && !requireContext().getPackageManager().queryIntentActivities(FileIntents.createIntent(item), 0).isEmpty()) {
            try {
                Intent intent = FileIntents.createIntent(item);
                Intent chooser = Intent.createChooser(intent, item.getName());
                requireContext().startActivity(chooser);
                opened = true;
            } catch (Exception ignored) {
            }
        }
        // PDFs fall back to the built-in viewer when no app can open them
        boolean isPdf = "application/pdf".equals(item.getMimeType());
        // The built-in viewer gets the URI string and the name. The toast appears only when
        // nothing opened and the viewer does not apply.
        boolean canOpenPdf = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isPdf;
        if (!opened && canOpenPdf) {
            Bundler builder = Bundler.create();
            builder.put("pdfPath", item.getUri().toString());
            builder.put("pdfName", item.getName());
            Bundle args = builder.build();
            FragmentHelper.open(this, PdfViewerFragment.class, args);
            return;
        }
        if (!opened && !canOpenPdf) {
            Toasts.toast(requireContext(), R.string.str0235);
        }
    }

    public final void showRenameDialog(int position) {
        FileEntry item = fileList.get(position);
        if (!FileTypes.isFile(item.getType())) {
            return;
        }
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitle(getString(R.string.str0288));
        // The same edit index is later read through result.edits in renameItem.
        builder.addEditText(1, item.getName(), item.getName(), InputType.TYPE_CLASS_TEXT);
        builder.configureEditText(1, view -> {
            EditText editText = (EditText) view;
            editText.setSelectAllOnFocus(true);
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // Select only the base name, keeping a short extension
                    String currentText = editText.getText().toString();
                    int extIndex = currentText.lastIndexOf(".");
                    // Example: "photo.jpeg" has its dot at 5 and length 10, so 10 - 5 = 5 is under
                    // 7 and only "photo" is selected. "data.backupfile" gives 11, so the whole
                    // text is selected.
                    if (extIndex != -1 && currentText.length() - extIndex < 7) {
                        editText.setSelection(0, extIndex);
                    } else {
                        editText.selectAll();
                    }
                }
            });
        });
        // The OK label sits in the neutral slot and runs the rename. The positive slot holds
        // cancel.
        builder.setNeutralButtonWithResult(android.R.string.ok, (v, result) -> renameItem(item, v, result));
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    public final void showDeleteDialog(int position) {
        FileEntry item = fileList.get(position);
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitle(R.string.str002c);
        builder.setContent(getString(R.string.str01f8, item.getName()));
        builder.setNeutralButtonWithResult(android.R.string.ok, (v, result) -> onDeleteConfirmed(item, v, result));
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    public final void showDeleteSelectedDialog() {
        boolean selectionMode = selectionManager.isActive();
        int selectedCount = selectionManager.getCount();
        // Does nothing outside selection mode or with nothing selected.
        boolean hasSelection = selectionMode && selectedCount > 0;
        if (!hasSelection) {
            return;
        }
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitle(R.string.str0013);
        String title = getString(R.string.str01ef, selectedCount);
        builder.setContent(title);
        String message = getString(R.string.str01eb);
        builder.setMessage(message, false);
        builder.setNeutralButtonWithResult(android.R.string.ok, (v, result) -> deleteSelected(v, result));
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    public final void showRemoveDialog(int position) {
        FileEntry item = fileList.get(position);
        // Only plain files that are not external entries get the on-disk variant of the message
        // and the extra message line. Their force flag then follows result.checked in
        // confirmRemove.
        boolean canDeletePhysical = FileTypes.isFile(item.getType()) && !(item instanceof ExternalEntry);
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitle(R.string.str0013);
        int contentRes = canDeletePhysical ? R.string.str01ec : R.string.str01ed;
        builder.setContentText(contentRes);
        String message = canDeletePhysical ? getString(R.string.str01eb) : null;
        builder.setMessage(message, false);
        boolean removeFromDisk = canDeletePhysical;
        builder.setNeutralButtonWithResult(android.R.string.ok, (v, result) -> confirmRemove(removeFromDisk, item, position, v, result));
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    public final void showAddLinkDialog() {
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitle(R.string.str0022);
        String hint = "https://";
        builder.addEditText(0, hint, R.string.str018f, InputType.TYPE_CLASS_TEXT);
        builder.addEditText(1, "", R.string.str0161, InputType.TYPE_CLASS_TEXT);
        builder.setNeutralButtonWithResult(R.string.str0016, (v, result) -> onLinkAdded(v, result));
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.show();
    }

    public final void requestStorageAccess(FileEntry item) {
        // Any earlier parked entry is dropped first. Only the two branches below park the new one,
        // so on other API levels or roots the request ends with nothing parked.
        pendingItem = null;
        boolean isContentUri = currentDir.startsWith("content://");
        if (isContentUri) {
            Uri rootUri = Uri.parse(currentDir);
            DialogBuilder builder = DialogBuilder.create(requireContext());
            builder.setTitle(getString(R.string.str0393));
            builder.setContent(getString(R.string.str01fa));
            builder.setNeutralButtonWithResult(android.R.string.ok, (v, result) -> requestTreeAccess(item, rootUri, v, result));
            builder.setPositiveButton(android.R.string.cancel, null);
            builder.show();
            return;
        }
        // Runtime write permission is only needed between API 23 and 28
        boolean legacyStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        if (legacyStorage) {
            pendingItem = item;
            try {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public final void savePendingItem() {
        // Called after a tree pick or a permission result. The entry stays parked until a check
        // passes. Example: an entry with id 0, such as a new link, is inserted and gets its new id
        // before the saved event fires.
        boolean hasPending = pendingItem != null;
        if (!hasPending) {
            return;
        }
        // Result 2 shows a message and 3 returns silently. Both leave the item pending. A link not
        // yet saved is inserted; otherwise only result 1 writes the entry before the saved event.
        int checkResult = AccessChecker.check(requireContext(), pendingItem, currentDir);
        if (checkResult == AccessChecker.REFUSED) {
            Toasts.toast(requireContext(), R.string.str010d);
            return;
        }
        if (checkResult == AccessChecker.NEEDS_ACCESS) {
            return;
        }
        if (pendingItem.getId() == 0) {
            pendingItem.setId(database.insert(pendingItem));
        } else if (checkResult == AccessChecker.CHANGED) {
            database.update(pendingItem);
        }
        FileEvents.onItemSaved(requireContext(), pendingItem.getId());
        pendingItem = null;
    }

    private void onItemClicked(View view, int position) {
        // In selection mode a click toggles the row and rebinds it. Otherwise it tries to open the
        // entry directly, without a chooser.
        if (selectionManager.isActive()) {
            selectionManager.toggle(position);
            fileAdapter.refresh(position);
            return;
        }
        FileEntry item = fileList.get(position);
        openItem(item, false);
    }

    private void styleEmptyView(TextView textView) {
        AccessibilityUtils.markAsHeading(textView);
        float textSize = AnimUtils.getTextSize(requireContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int textColor = ThemeColors.resolve(requireContext(), R.attr.attr0027);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        // Starts hidden. showEmptyState reveals it when the list becomes empty.
        textView.setVisibility(View.GONE);
    }

    public final void showQrDialog(long id, String title) {
        // Only a non-empty cached text opens the dialog. http and https text gets an open-link
        // button, and any other text gets a copy button.
        String text = qrTexts.get(id);
        if (text != null && !text.isEmpty()) {
            DialogBuilder builder = DialogBuilder.create(requireContext());
            builder.setTitle(title);
            builder.setContent(text);
            builder.setNeutralButtonWithResult(android.R.string.ok, null);
            int buttonText;
            View.OnClickListener listener;
            if (UrlTools.instance.isHttpOrHttps(text)) {
                buttonText = R.string.str022c;
                listener = view -> openLink(text, view);
            } else {
                buttonText = R.string.str0011;
                listener = view -> copyText(text, view);
            }
            builder.setPositiveButton(buttonText, listener);
            builder.show();
        }
    }

    /**
     * Builds the entry list from the row's type and path: open-with and rename only for files,
     * delete only for non-folder database entries that have a path, copy-path for any non-empty
     * path, and share and remove always.
     */
    public final void showItemMenu(View anchor, int position) {
        List<DialogBuilder.ListItem> items = new ArrayList<>();
        FileEntry item = fileList.get(position);
        int itemType = item.getType();
        if (FileTypes.isFile(itemType)) {
            items.add(new DialogBuilder.ListItem(ITEM_OPEN_WITH, getString(R.string.str0238)));
            items.add(new DialogBuilder.ListItem(ITEM_RENAME, getString(R.string.str0288)));
        }
        // Delete needs a non-empty path and an entry that is neither a folder, nor a media entry,
        // nor an external entry.
        boolean allowDelete = !FileTypes.isFolder(itemType) 
            && !(item instanceof MediaEntry) 
            && !(item instanceof ExternalEntry)
            && item.getPath() != null 
            && !item.getPath().isEmpty();
        if (allowDelete) {
            items.add(new DialogBuilder.ListItem(ITEM_DELETE, getString(R.string.str002c)));
        }
        boolean hasPath = item.getPath() != null && !item.getPath().isEmpty();
        if (hasPath) {
            items.add(new DialogBuilder.ListItem(ITEM_COPY_PATH, getString(R.string.str000f)));
        }
        // A null entry means no lookup has been made yet, so one is started. An empty entry means
        // the lookup ran and found nothing, so no QR code item is offered.
        String qrText = qrTexts.get(item.getId());
        if (qrText != null) {
            boolean hasQrText = !qrText.isEmpty();
            if (hasQrText) {
                items.add(new DialogBuilder.ListItem(ITEM_SCAN_QR, getString(R.string.str02ab)));
            }
        } else {
            // The lookup starts while this menu opens without a QR item. A result with text later
            // re-enters this method and updates the open menu.
            decodeQr(position);
        }
        items.add(new DialogBuilder.ListItem(ITEM_SHARE, getString(R.string.str0032)));
        items.add(new DialogBuilder.ListItem(ITEM_REMOVE, getString(R.string.str0013)));
        WeakReference<DialogBuilder> currentRef = menuRef;
        DialogBuilder currentMenu = currentRef == null ? null : currentRef.get();
        // An open menu is updated in place, which is how a finished QR code lookup adds its item
        // to the visible menu.
        boolean canReuseMenu = currentMenu != null && currentMenu.isShowing();
        if (canReuseMenu) {
            currentMenu.updateListItems(items);
            return;
        }
        DialogBuilder builder = DialogBuilder.create(requireContext());
        // The position and entry are captured at build time. A menu updated in place keeps the
        // listener from its first build.
        builder.setListItems(items, (parent, v, which, id) -> onItemMenuSelected(position, item, parent, v, which, id));
        menuRef = new WeakReference<>(builder);
        builder.showAnchored(anchor);
    }

    public final void decodeQr(int position) {
        // Guards against positions that became stale between the menu request and this call.
        boolean isValidPosition = position >= 0 && position < fileList.size();
        if (!isValidPosition) {
            return;
        }
        FileEntry item = fileList.get(position);
        boolean hasQrText = qrTexts.get(item.getId()) != null;
        if (hasQrText) {
            return;
        }
        boolean isFile = FileTypes.isFile(item.getType());
        if (!isFile) {
            return;
        }
        if (item.getMimeType() == null) {
            return;
        }
        // Only small images are decoded
        long maxFileSize = 200L * 1024L;
        if (item.getSize() > maxFileSize) {
            return;
        }
        boolean isImage = item.getMimeType().startsWith("image/");
        if (!isImage) {
            return;
        }
        long itemId = item.getId();
        // The token is taken when the request starts. onQrTextLoaded compares it with qrToken to
        // drop results superseded by a newer request.
        int currentToken = ++qrToken;
        Single.fromCallable(() -> decodeBitmap(item))
                .map(bitmap -> {
                    // The bitmap is recycled right after decoding, because only the text is kept.
                    // decodeStream yields null for data it cannot decode.
                    String text = BitmapDecoder.decode(bitmap);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    return LoadResult.of(text);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bind(getViewLifecycleOwner()))
                .subscribe(result -> onQrTextLoaded(itemId, currentToken, position, result), Logger::error);
    }

    public final void copyItemPath(int position) {
        FileEntry item = fileList.get(position);
        String path = item.getPath();
        boolean hasPath = path != null && !path.isEmpty();
        // Entries without a path copy nothing and show no message.
        if (!hasPath) {
            return;
        }
        String pathText = item.getPath();
        String message = getString(R.string.str03a1);
        Toasts.copyTextWithMessage(requireContext(), pathText, message);
    }

    /**
     * Linear scan over the current items. An id only matches rows of the same kind, so a media row
     * and a non-media row with equal ids are told apart. Returns -1 when there is no match.
     */
    public final int indexOfId(long id, boolean isMediaEntry) {
        List<FileEntry> items = fileList.getItems();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            boolean isMedia = items.get(i) instanceof MediaEntry;
            boolean sameState = isMediaEntry == isMedia;
            if (sameState && items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public final void refreshMediaRow(long id) {
        // Media events can arrive before onViewCreated has built the adapter and the list, and
        // such early events are ignored.
        if (fileAdapter == null || listView == null) {
            return;
        }
        int index = indexOfId(id, true);
        if (index == -1) {
            return;
        }
        if (mediaIndex.find(id) == null) {
            return;
        }
        // The row refresh is posted to the list's message queue rather than run at once.
        listView.post(() -> refreshRow(index));
    }

    public final void refreshItem(FileEntry item, boolean updateSize) {
        // Only non-media rows are looked up here. Entries that are not in the current list, for
        // example because the filter excludes them, are ignored.
        if (item == null || listView == null || fileAdapter == null) {
            return;
        }
        int index = indexOfId(item.getId(), false);
        if (index == -1) {
            return;
        }
        // Payload 1 asks the adapter for a partial rebind, and null asks for a full one. The
        // change goes through fileList, so its listener forwards it to the adapter.
        Object payload = updateSize ? 1 : null;
        fileList.update(index, item, payload);
    }
}
