/*
 * Loads the offline folder's listing once on an I/O thread and keeps it in all; each search
 * derives shown from it and publishes shown, and whether it is empty, as live data. The query is
 * remembered, so a search made before the load finishes is applied again when the listing arrives.
 * remove works on shown by position, keeps all in step and deletes the file.
 */
package app.offline.cache.ui;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.offline.data.model.OfflineFolder;
import app.offline.data.model.OfflineItem;
import common.log.Logger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The saved pages of the offline folder as the page lists them: all of them, or those whose
 * title holds the search text. The list handed out is the one kept here, so a removal through
 * remove(int) shows in the adapter that holds it.
 */
public class OfflineCacheViewModel extends AndroidViewModel {

    private final MutableLiveData<List<OfflineItem>> items = new MutableLiveData<>();
    private final MutableLiveData<Boolean> empty = new MutableLiveData<>();
    /**
     * The one background load, kept so that onCleared can dispose it and a late result no longer
     * touches this model.
     */
    private final Disposable load;
    private List<OfflineItem> all = new ArrayList<>();
    private List<OfflineItem> shown = new ArrayList<>();
    private String query = "";

    public OfflineCacheViewModel(Application application) {
        super(application);
        load = Single.fromCallable(() -> OfflineFolder.list(application))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(list -> {
                all = list;
                // Reapplies the latest search text, so the results match what the user typed while
                // the load ran.
                search(query);
            }, Logger::error);
    }

    public LiveData<List<OfflineItem>> items() {
        return items;
    }

    /** Whether the list shown is empty (the page then shows its empty text). */
    public LiveData<Boolean> empty() {
        return empty;
    }

    /** Shows the items whose title holds the text, ignoring case; all for "". */
    public void search(String text) {
        query = text;
        String needle = text.toLowerCase(Locale.ROOT);
        // A new list for each search, so the adapter holding the previous list is not changed
        // under it; only remove mutates the list that was handed out.
        shown = new ArrayList<>();
        for (OfflineItem item : all) {
            if (item.getTitle().toLowerCase(Locale.ROOT).contains(needle)) {
                shown.add(item);
            }
        }
        // setValue requires the main thread, so search must be called there.
        items.setValue(shown);
        empty.setValue(shown.isEmpty());
    }

    /**
     * Takes the item at this place of the shown list away and deletes its file; the item, or
     * null when there is none there.
     */
    public OfflineItem remove(int position) {
        if (position < 0 || position >= shown.size()) {
            return null;
        }
        // Removed in place from the same list object that items holds, but items is not set again,
        // so its observers are not called; only empty is updated.
        OfflineItem item = shown.remove(position);
        // OfflineItem does not override equals, so remove(Object) finds this very instance.
        all.remove(item);
        // The result of the deletion is ignored; the item leaves both lists even if the file
        // stays.
        OfflineFolder.delete(item);
        empty.setValue(shown.isEmpty());
        return item;
    }

    @Override
    protected void onCleared() {
        load.dispose();
    }
}
