/*
 * Backs the text size screen. The default size and the override switch are read and written
 * straight through AppSettingsHolder. Per-site sizes live in each site's DomainSettings in the
 * repository. load rebuilds a site-to-size map from the repository and publishes it through
 * LiveData, and both site-changing methods call load after saving, so observers see the stored
 * state. MutableLiveData.setValue must run on the main thread, so load and the methods that call
 * it must be called there.
 */
package app.domain.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.Map;

import app.browser.data.site.DomainSettings;
import app.browser.data.site.store.DomainSettingsRepository;
import app.core.data.settings.AppSettingsHolder;

/**
 * The text sizes of the text size screen: the default size, whether sites use their own, and the
 * sites with their own size, which is the text size of their site settings.
 */
public class SiteStyleViewModel extends ViewModel {

    private final DomainSettingsRepository store;
    private final AppSettingsHolder settings;
    /**
     * Starts as an empty map, so getSiteSizes is non-null before the first load; each load
     * replaces the whole map rather than editing it.
     */
    private final MutableLiveData<Map<String, Integer>> siteSizes = new MutableLiveData<>(new HashMap<>());

    public SiteStyleViewModel(DomainSettingsRepository store, AppSettingsHolder settings) {
        this.store = store;
        this.settings = settings;
    }

    /** Reads the sites with their own size again and publishes them. */
    public void load() {
        Map<String, Integer> sizes = new HashMap<>();
        for (String domain : store.getDomains()) {
            // A result of 0 counts as no size of the site's own, so such sites stay out of the
            // map; e.g. results a=120 and b=0 publish only a.
            int size = store.load(domain).resolveTextSize(0);
            if (size != 0) {
                sizes.put(domain, size);
            }
        }
        siteSizes.setValue(sizes);
    }

    public LiveData<Map<String, Integer>> getSiteSizesLiveData() {
        return siteSizes;
    }

    public Map<String, Integer> getSiteSizes() {
        return siteSizes.getValue();
    }

    public int getDefaultSize() {
        return settings.getTextSize();
    }

    public void setDefaultSize(int size) {
        settings.setTextSize(size);
    }

    public boolean isOverride() {
        return settings.isTextSizeOverride();
    }

    public void setOverride(boolean override) {
        settings.setTextSizeOverride(override);
    }

    /** Gives the site this size and switches its own settings on, so that the size applies. */
    public void setSiteSize(String domain, int size) {
        DomainSettings site = store.load(domain);
        site.setEnabled(true);
        site.setTextSize(size);
        store.save(domain, site);
        // Reloads so the LiveData reflects the size just saved.
        load();
    }

    /**
     * The site follows the default size again; a site left with no value of its own (its switch
     * aside) is removed.
     */
    public void removeSite(String domain) {
        DomainSettings site = store.load(domain);
        // 0 is the value load treats as no size of its own, so after this the site drops out of
        // the published map whichever branch runs.
        site.setTextSize(0);
        // If nothing else of the site differs from the defaults, the entry is deleted instead of
        // being saved with nothing of its own.
        if (site.isDefault()) {
            store.remove(domain);
        } else {
            store.save(domain, site);
        }
        load();
    }
}
