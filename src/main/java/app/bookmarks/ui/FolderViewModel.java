/*
 * A ViewModel that builds the rows of the bookmark screen from the full folder and bookmark lists
 * in BookmarkRepository, publishing them through LiveData. Navigation (enterFolder, openFolder)
 * and searching (search, searchInFolder) set the folder and query, then call reload. reload
 * collects the matching folders and bookmarks, sorts them, and keeps the result in shown. Every
 * position-based method (isFixed, getFolderCount, the selection methods, moveItem and saveOrder)
 * indexes into shown, so positions are only valid against the last list that was published. Import
 * and export run on the io scheduler and report through single-use events.
 */
package app.bookmarks.ui;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.browser.common.SingleLiveEvent;
import app.browser.common.rx.LifecycleTransformers;
import app.browser.data.model.BookmarkItem;
import app.browser.data.model.FolderItem;
import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import app.main.common.util.BookmarkHtml;
import app.main.data.bookmarks.BookmarkRepository;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import mark.via.common.rx.AutoDisposeViewModel;

/**
 * The bookmark list of one folder, or the search results below it: folders first, then
 * bookmarks, in the sort order (0 the stored order, newest on top; 1 its reverse; 2 by title).
 * A subfolder's list starts with a fixed row that leads to its parent. The rows the list shows
 * are the ones held here, so that drag steps move both.
 */
public class FolderViewModel extends AutoDisposeViewModel {

    /**
     * These keys name values read from and written to AppSettingsHolder as longs.
     */
    private static final String SORT_MODE = "bookmark_sort";
    private static final String VIEW_TYPE = "bookmark_view";

    private final BookmarkRepository repository;
    private final AppSettingsHolder settings;
    /**
     * One shared root instance. reload compares against it by identity to decide whether to add
     * the parent row.
     */
    private final FolderItem root = new FolderItem(FolderItem.ROOT_ID, null, null);
    private final MutableLiveData<List<BookmarkListItem>> items = new MutableLiveData<>();
    private final MutableLiveData<Boolean> emptyState = new MutableLiveData<>();
    private final MutableLiveData<FolderItem> currentFolder = new MutableLiveData<>();
    private final SingleLiveEvent<Integer> importedCount = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> exportResult = new SingleLiveEvent<>();
    /**
     * Never null: every place that sets it falls back to root.
     */
    private FolderItem folder = root;
    /**
     * Null or empty means there is no search. While it is set, reload adds no parent row.
     */
    private String query;
    /**
     * The same list object that was last posted to items, so moveItem also reorders what the
     * observer holds.
     */
    private List<BookmarkListItem> shown = new ArrayList<>();

    public FolderViewModel() {
        repository = FileRepositoryProvider.getBookmarks();
        settings = FileRepositoryProvider.getSettings();
    }

    public LiveData<List<BookmarkListItem>> getItems() {
        return items;
    }

    public LiveData<Boolean> getEmptyState() {
        return emptyState;
    }

    public LiveData<FolderItem> getCurrentFolder() {
        return currentFolder;
    }

    /** The number of bookmarks an import added (0 when it failed). */
    public LiveData<Integer> getImportedCount() {
        return importedCount;
    }

    /** After an export: null when it failed, else the path it was saved at ("" when unknown). */
    public LiveData<String> getExportResult() {
        return exportResult;
    }

    public String getFolderId() {
        return folder.getId();
    }

    public FolderItem getFolder() {
        return folder;
    }

    /** Shows the folder (null for the root), leaving a search. */
    public void enterFolder(FolderItem item) {
        // Both null and an item carrying the root id map to the shared root instance. Otherwise a
        // separate root object would get a ".." row.
        folder = item == null || FolderItem.isRoot(item.getId()) ? root : item;
        query = null;
        currentFolder.setValue(folder);
        reload();
    }

    public void openFolder(String id) {
        // An id the repository does not know returns null here, and enterFolder turns that into
        // the root.
        enterFolder(repository.getFolder(id));
    }

    /**
     * Unlike enterFolder, this does not clear query first; search sets the new text straight away.
     */
    public void searchInFolder(String text, String folderId) {
        FolderItem item = repository.getFolder(folderId);
        folder = item != null ? item : root;
        currentFolder.setValue(folder);
        search(text);
    }

    /** Searches the folder and the folders in it; empty text shows the folder again. */
    public void search(String text) {
        query = text;
        reload();
    }

    /**
     * Rereads every folder and bookmark on each call, then filters them in memory.
     */
    public void reload() {
        List<FolderItem> allFolders = repository.getFolders();
        List<BookmarkItem> allBookmarks = repository.getBookmarks();
        List<FolderItem> folders = new ArrayList<>();
        List<BookmarkItem> bookmarks = new ArrayList<>();
        boolean searching = query != null && !query.isEmpty();
        // Holds the ids of the folders whose direct contents are listed. Without a search, it
        // holds only the current folder.
        Set<String> places = new HashSet<>();
        places.add(folder.getId());
        if (searching) {
            // Keeps making passes until one adds no new id, so every level below the folder is
            // found whatever order getFolders returns. For example, with folders A in F and B in
            // A, listed as B then A, the first pass adds A, the second adds B, and the third
            // changes nothing and stops.
            for (int size = 0; size != places.size(); ) {
                size = places.size();
                for (FolderItem f : allFolders) {
                    if (places.contains(FolderItem.idOf(f.getParentId()))) {
                        places.add(f.getId());
                    }
                }
            }
        }
        // The query is lowercased once here. The empty text used outside a search matches every
        // value through contains.
        String text = searching ? query.toLowerCase(Locale.ROOT) : "";
        for (FolderItem f : allFolders) {
            // Folders match on title only, while bookmarks below match on title or address.
            if (places.contains(FolderItem.idOf(f.getParentId())) && contains(f.getTitle(), text)) {
                folders.add(f);
            }
        }
        for (BookmarkItem b : allBookmarks) {
            if (places.contains(FolderItem.idOf(b.getFolderId()))
                    && (contains(b.getTitle(), text) || contains(b.getUrl(), text))) {
                bookmarks.add(b);
            }
        }
        // Folders and bookmarks are sorted separately, which keeps all folders above all bookmarks
        // in every mode.
        sort(folders, (a, b) -> compareTitles(a.getTitle(), b.getTitle()));
        sort(bookmarks, (a, b) -> compareTitles(a.getTitle(), b.getTitle()));
        List<BookmarkListItem> list = new ArrayList<>();
        // The parent row appears only in a subfolder with no search. Its parent is looked up, and
        // the root is used when it is missing.
        if (!searching && folder != root) {
            FolderItem parent = repository.getFolder(folder.getParentId());
            list.add(BookmarkListItem.parent(parent != null ? parent : root));
        }
        for (FolderItem f : folders) {
            list.add(BookmarkListItem.of(f));
        }
        for (BookmarkItem b : bookmarks) {
            list.add(BookmarkListItem.of(b));
        }
        shown = list;
        items.setValue(list);
        // The parent row does not count, so an empty subfolder reports empty even though ".." is
        // shown.
        emptyState.setValue(folders.isEmpty() && bookmarks.isEmpty());
    }

    public int getSortMode() {
        // Stored as a long and cast. With no stored value, the result depends on getLong's
        // default.
        return (int) settings.getLong(SORT_MODE);
    }

    public void setSortMode(int mode) {
        settings.setLong(SORT_MODE, mode);
        reload();
    }

    public int getViewType() {
        return (int) settings.getLong(VIEW_TYPE);
    }

    public void setViewType(int type) {
        // Unlike setSortMode this does not reload, because the view type changes only how rows are
        // drawn, not which rows there are.
        settings.setLong(VIEW_TYPE, type);
    }

    public boolean isFixed(int position) {
        // A position outside shown returns false instead of throwing.
        return position >= 0 && position < shown.size() && shown.get(position).isFixed();
    }

    /** The rows from the top that are folders, the parent row included. */
    public int getFolderCount() {
        // Counts rows from the top until the first bookmark. For example, in a subfolder with 2
        // folders and 3 bookmarks the result is 3, the parent row included.
        int count = 0;
        while (count < shown.size() && shown.get(count).getFolder() != null) {
            count++;
        }
        return count;
    }

    public void deleteFolder(String id) {
        repository.deleteFolder(id);
        reload();
    }

    public void deleteBookmark(String id) {
        repository.deleteBookmark(id);
        reload();
    }

    /** The addresses of the folder's bookmarks. */
    public Maybe<List<String>> collectUrls(String folderId) {
        // The list is read when the Maybe is subscribed, on whatever scheduler the caller uses. It
        // covers only the folder's direct bookmarks, not its subfolders.
        return Maybe.fromCallable(() -> urlsOf(folderId));
    }

    /** The addresses of the rows: a bookmark's own, a folder's bookmarks. */
    public Maybe<List<String>> collectSelectedUrls(int[] positions) {
        // The positions are resolved against shown when the Maybe runs. A reload before that
        // changes which rows they point to.
        return Maybe.fromCallable(() -> {
            List<String> urls = new ArrayList<>();
            for (int position : positions) {
                BookmarkListItem item = shown.get(position);
                if (item.getBookmark() != null) {
                    urls.add(item.getBookmark().getUrl());
                } else if (!item.isFixed()) {
                    // A folder contributes only the bookmarks directly in it, and the parent row
                    // contributes nothing.
                    urls.addAll(urlsOf(item.getFolder().getId()));
                }
            }
            return urls;
        });
    }

    /** Puts the rows into the folder; a folder is not moved into itself or a folder in it. */
    public void moveSelected(int[] positions, String folderId) {
        for (int position : positions) {
            BookmarkListItem item = shown.get(position);
            BookmarkItem b = item.getBookmark();
            if (b != null) {
                // A bookmark keeps its title and address, and only its folder changes.
                repository.updateBookmark(b.getId(), b.getTitle(), b.getUrl(), folderId);
            } else if (!item.isFixed()) {
                repository.updateFolder(item.getFolder().getId(), item.getFolder().getTitle(), folderId);
            }
        }
        // One reload after all the moves keeps shown unchanged during the loop, so the positions
        // stay valid.
        reload();
    }

    public void deleteSelected(int[] positions) {
        for (int position : positions) {
            // The loop reads from shown, which only changes at the reload after the loop, so later
            // positions still point at the rows that were selected.
            BookmarkListItem item = shown.get(position);
            if (item.getBookmark() != null) {
                repository.deleteBookmark(item.getBookmark().getId());
            } else if (!item.isFixed()) {
                repository.deleteFolder(item.getFolder().getId());
            }
        }
        reload();
    }

    /** One step of a drag: the row moves in the list shown. */
    public void moveItem(int from, int to) {
        // Removing first shifts the later rows. For example, [a,b,c,d] with from 1 and to 3
        // becomes [a,c,d,b]. Nothing is stored until saveOrder.
        shown.add(to, shown.remove(from));
    }

    /** Stores the order the list shows after a drag, read back in the current sort order. */
    public void saveOrder(int from, int to) {
        List<String> folderIds = new ArrayList<>();
        List<String> bookmarkIds = new ArrayList<>();
        // The ids are taken in the order shown, with folders and bookmarks kept in separate lists
        // and the parent row skipped.
        for (BookmarkListItem item : shown) {
            if (item.getBookmark() != null) {
                bookmarkIds.add(item.getBookmark().getId());
            } else if (!item.isFixed()) {
                folderIds.add(item.getFolder().getId());
            }
        }
        // In mode 1 the list was shown reversed, so the ids are reversed back. The stored order
        // then reads the same way once mode 1 reverses it again.
        if (getSortMode() == 1) {
            Collections.reverse(folderIds);
            Collections.reverse(bookmarkIds);
        }
        repository.setOrder("folders", folderIds);
        repository.setOrder("bookmarks", bookmarkIds);
    }

    /** Writes all bookmarks as a bookmark file; path is what the result shows. */
    public void exportHtml(OutputStream out, String path) {
        // The file is written off the main thread and the result is posted on it. The compose call
        // ties the subscription to this ViewModel's lifetime.
        Single.fromCallable(() -> BookmarkHtml.write(out,
                        new Pair<>(repository.getFolders(), repository.getBookmarks())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.fromViewModel(this))
                .subscribe(count -> exportResult.setValue(path == null ? "" : path),
                        error -> exportResult.setValue(null));
    }

    /** Adds the folders and bookmarks of a bookmark file. */
    public void importHtml(InputStream in) {
        // Parsing and adding run together on the io scheduler, and importAll's return value
        // becomes the count.
        Single.fromCallable(() -> repository.importAll(BookmarkHtml.read(in)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.fromViewModel(this))
                .subscribe(count -> {
                    // The list is reloaded before the count is posted, so the imported rows are
                    // already there when the count arrives.
                    reload();
                    importedCount.setValue(count);
                }, error -> importedCount.setValue(0));
    }

    /**
     * Scans every bookmark on each call, comparing folder ids through FolderItem.isSame.
     */
    private List<String> urlsOf(String folderId) {
        List<String> urls = new ArrayList<>();
        for (BookmarkItem b : repository.getBookmarks()) {
            if (FolderItem.isSame(b.getFolderId(), folderId)) {
                urls.add(b.getUrl());
            }
        }
        return urls;
    }

    private <T> void sort(List<T> list, Comparator<T> byTitle) {
        // Mode 0, and any value other than 1 or 2, keeps the repository's order.
        int mode = getSortMode();
        if (mode == 1) {
            Collections.reverse(list);
        } else if (mode == 2) {
            Collections.sort(list, byTitle);
        }
    }

    private static int compareTitles(String a, String b) {
        // Null titles compare as "", so untitled entries sort first, and case is ignored.
        return String.CASE_INSENSITIVE_ORDER.compare(a == null ? "" : a, b == null ? "" : b);
    }

    private static boolean contains(String value, String text) {
        // && binds tighter than ||, so an empty text always matches and a null value never matches
        // a non-empty text.
        return text.isEmpty() || value != null && value.toLowerCase(Locale.ROOT).contains(text);
    }
}
