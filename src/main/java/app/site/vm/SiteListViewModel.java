/*
 * Holds the state for a site list screen as LiveData: a group map parsed from JSON, the sites for
 * a url, the selected site, an index, an enabled flag and a one-shot result event. parseGroups
 * parses on an io thread and posts the map. setUrl records the url and loads its sites from store.
 * toggleEnabled and updateSiteEnabled change a site's flag both on the object and in store.
 * addWildcardRule adds an allow rule for the current page. The current-site getters read
 * currentSite, and because every setter uses postValue, a value set just before may not be visible
 * yet.
 */
package app.site.vm;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import lib.core.data.site.SiteStore;
import lib.core.data.site.model.Site;
import lib.core.data.site.model.SiteRule;
import lib.core.data.rule.RuleCodec;

import app.ui.dialog.DialogBuilder;

import app.url.UrlTools;

import app.browser.share.AppServices;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import app.browser.common.SingleLiveEvent;
import app.browser.common.rx.LifecycleTransformers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import common.log.Logger;

import mark.via.common.rx.AutoDisposeViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteListViewModel extends AutoDisposeViewModel {

    /**
     * Group name to sorted member list, filled only by parseGroups.
     */
    public final MutableLiveData<Map<String, List<String>>> groupsData = new MutableLiveData<>();
    public final SiteStore store = AppServices.get().siteStore();

    /**
     * The page url set through setUrl; addWildcardRule builds its rule from it.
     */
    public String currentUrl = null;

    public final MutableLiveData<Integer> indexData = new MutableLiveData<>();
    public LiveData<Integer> index = indexData;

    public final MutableLiveData<List<Site>> sitesData = new MutableLiveData<>();
    public LiveData<List<Site>> sites = sitesData;

    public final MutableLiveData<Site> currentSiteData = new MutableLiveData<>();
    public LiveData<Site> currentSite = currentSiteData;

    public final SingleLiveEvent<DialogBuilder.ListItem> resultEvent = new SingleLiveEvent<>();
    public LiveData<DialogBuilder.ListItem> result = resultEvent;

    public final MutableLiveData<Boolean> enabledData = new MutableLiveData<>();
    public LiveData<Boolean> enabled = enabledData;

    /**
     * postValue delivers on the main thread later, so getCurrentSite right after this call can
     * still return the previous site.
     */
    public void setCurrentSite(Site site) {
        currentSiteData.postValue(site);
    }

    public void setIndex(int i) {
        indexData.postValue(i);
    }

    /**
     * Example: {"a":["y","x"],"b":[]} posts {"a":["x","y"]}; "b" is dropped because it is empty.
     */
    public void parseGroups(String json) {
        Single.fromCallable(() -> {
            final HashMap<String, List<String>> groupMap = new HashMap<>();
            JSONObject obj = new JSONObject(json);
            Iterator<String> iterator = obj.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                List<String> group = new ArrayList<>();
                // A value that is not an array throws here, which fails the whole parse: the error
                // is logged and no map is posted.
                JSONArray arr = obj.getJSONArray(key);
                int count = arr.length();
                for (int i = 0; i < count; i++) {
                    group.add(arr.getString(i));
                }
                if (group.isEmpty()) {
                    continue;
                }
                Collections.sort(group);
                groupMap.put(key, group);
            }

            return groupMap;
        }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.fromViewModel(this))
                .subscribe(map -> {
                    publishGroups(map);
                }, Logger::error);
    }

    /**
     * Turns a null from the store into an empty list, because Single.fromCallable treats a null
     * result as an error.
     */
    private List<Site> fetchSites(String group) {
        final List<Site> sites = store.getSites(group);
        if (sites == null) {
            return new ArrayList<>();
        } else {
            return sites;
        }
    }

    private void publishGroups(HashMap<String, List<String>> map) {
        groupsData.postValue(map);
    }

    /**
     * Returns 0 when no site is selected, which addWildcardRule treats as no site.
     */
    public int getCurrentSiteId() {
        return currentSite.getValue() == null ? 0 : currentSite.getValue().getId();
    }

    public String getCurrentGroupName() {
        return store.getGroupName(getCurrentSiteId());
    }

    /**
     * Returns null when the site has no group name or groups are not parsed yet; the lookup itself
     * can also be null, since parseGroups skips empty groups.
     */
    public List<String> getCurrentGroup() {
        String groupName = store.getGroupName(getCurrentSiteId());
        if (groupName == null) {
            return null;
        }
        Map<String, List<String>> groups = groupsData.getValue();
        if (groups == null) {
            return null;
        }
        return groups.get(groupName);
    }

    public Site getCurrentSite() {
        return currentSite.getValue();
    }

    /**
     * Unlike toggleEnabled, this does not post to enabledData.
     */
    public void updateSiteEnabled(Site site, boolean enabled) {
        if (site == null) return;

        site.setEnabled(enabled);
        store.setEnabled(site.getId(), site.isEnabled());
    }

    public LiveData<Map<String, List<String>>> getGroups() {
        return groupsData;
    }

    public String getUrl() {
        return currentUrl;
    }

    public void setUrl(String url) {
        currentUrl = url;
        loadSites(currentUrl);
    }

    /**
     * With no subscribeOn, fetchSites runs on the calling thread at subscription; postValue then
     * hands the list to the main thread. Errors are logged at debug level.
     */
    public void loadSites(String url) {
        Single.fromCallable(() -> fetchSites(url))
                .compose(LifecycleTransformers.fromViewModel(this))
                .subscribe(sitesData::postValue, Logger::debug);
    }

    public void publishResult(DialogBuilder.ListItem item) {
        resultEvent.postValue(item);
    }

    /**
     * Flips the flag on the Site object held by currentSiteData in place, so currentSite observers
     * get no new value; the change is announced through enabledData and written to store.
     */
    public void toggleEnabled() {
        Site site = currentSite.getValue();
        if (site == null) return;

        site.setEnabled(!site.isEnabled());
        enabledData.postValue(site.isEnabled());
        store.setEnabled(site.getId(), site.isEnabled());
    }

    // Adds a "scheme://host/*" rule for the current page to the current site's rules.
    public boolean addWildcardRule() {
        int siteId = getCurrentSiteId();
        if (siteId <= 0) return false;
        if (!UrlTools.instance.isHttpOrHttps(currentUrl)) return false;

        final int schemeEnd = currentUrl.indexOf("://");
        if (schemeEnd < 0) return false;

        final int prefixLen = schemeEnd + 3;
        final String host = UrlTools.instance.getHostname(currentUrl);
        if ((host == null) || host.isEmpty()) return false;

        final String prefix = currentUrl.substring(0, prefixLen);
        final String wildcardRule = prefix + host + "/*";

        // A site without a stored rule starts from a new SiteRule.
        final SiteRule row = store.getRule(siteId);
        final SiteRule rule = (row != null) ? row : new SiteRule();
        final List<String> rules = RuleCodec.decodeRules(rule.getAllowedRules(), rule.getDeniedRules());
        // If the rule is already present, this returns true without writing anything.
        if (rules.contains(wildcardRule)) {
            return true;
        }
        rules.add(wildcardRule);
        rule.setAllowedRules(RuleCodec.encodeRules(rules));
        // The combined list is written back as the allowed rules, and the result is whatever
        // saveRule reports.
        return store.saveRule(siteId, rule);
    }

}
