/*
 * Keeps the JavaScript state for the rules screen. The global flag lives in AppSettingsHolder, and
 * per-domain overrides live in DomainSettingsRepository, mirrored in memory by a SiteRules object.
 * load must run first: until then rules is null, so updateRule and removeRule return early and
 * isRuleEnabled falls back to the global flag. Each change edits the in-memory SiteRules, writes
 * the matching DomainSettings entry, and posts the same SiteRules instance to rulesData again.
 */
package app.domain.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import app.main.data.prefs.SettingsTracker;
import app.browser.data.site.DomainSettings;
import app.browser.data.site.DomainSettingsSnapshot;
import app.browser.data.site.store.DomainSettingsRepository;
import app.core.domain.settings.model.SiteRules;

import java.util.ArrayList;
import java.util.List;

import mark.via.common.rx.AutoDisposeViewModel;

public class SiteRulesViewModel extends AutoDisposeViewModel {
    public final AppSettingsHolder settings;
    public final DomainSettingsRepository ruleStore;
    public SiteRules rules = null;

    public final MutableLiveData<Boolean> enabledData = new MutableLiveData<>();
    public final MutableLiveData<SiteRules> rulesData = new MutableLiveData<>(null);

    public SiteRulesViewModel(DomainSettingsRepository store, AppSettingsHolder settings) {
        this.ruleStore = store;
        this.settings = settings;
    }

    public void updateRule(String domain, boolean isAllowed) {
        if (rules == null) {
            return;
        }
        // Storage is written and observers are notified only when setRule returns true. The stored
        // entry gets its enabled flag set along with its JavaScript value.
        if (rules.setRule(domain, isAllowed)) {
            DomainSettings rule = ruleStore.load(domain);
            rule.setEnabled(true);
            rule.setJavaScript(isAllowed);
            ruleStore.save(domain, rule);
            rulesData.postValue(rules);
        }
    }

    public boolean isEnabled() {
        return settings.getSettings().isJavaScriptOn();
    }

    public LiveData<Boolean> getEnabledData() {
        return enabledData;
    }

    public SiteRules getRules() {
        return rules;
    }

    public LiveData<SiteRules> getRulesData() {
        return rulesData;
    }

    public boolean isRuleEnabled(String domain) {
        if (rules == null) {
            return isEnabled();
        }
        return rules.isEnabledFor(domain, isEnabled());
    }

    public void load() {
        enabledData.postValue(isEnabled());

        List<String> allowedDomains = new ArrayList<>();
        List<String> blockedDomains = new ArrayList<>();
        for (String domain : ruleStore.getDomains()) {
            DomainSettingsSnapshot rule = ruleStore.getSnapshot(domain);
            // Only domains whose snapshot exists, is enabled and carries a JavaScript value are
            // listed. javaScriptOn(false) then sorts each one into the allowed or blocked list.
            if (rule != null && rule.isEnabled() && rule.hasJavaScript()) {
                if (rule.javaScriptOn(false)) {
                    allowedDomains.add(domain);
                } else {
                    blockedDomains.add(domain);
                }
            }
        }
        // The constructor takes the blocked list first, then the allowed list.
        rules = new SiteRules(blockedDomains, allowedDomains);
        rulesData.postValue(rules);
    }

    public void removeRule(String domain) {
        if (rules == null || !rules.contains(domain)) {
            return;
        }

        // The list change is posted before the repository is touched. After resetJavaScript, an
        // entry left at defaults is removed entirely; otherwise it is saved with only its
        // JavaScript part reset.
        rules.remove(domain);
        rulesData.postValue(rules);

        DomainSettings rule = ruleStore.load(domain);
        rule.resetJavaScript();
        if (rule.isDefault()) {
            ruleStore.remove(domain);
        } else {
            ruleStore.save(domain, rule);
        }
    }

    /**
     * Saves the whole settings object, then marks SettingsTracker changed, then publishes the new
     * value.
     */
    public void setEnabled(boolean enable) {
        AppSettings appSettings = settings.getSettings();
        appSettings.setJavaScriptOn(enable);
        settings.saveSettings(appSettings);

        SettingsTracker.get().setChanged(true);

        // postValue delivers on the main thread later, so observers see the new value only after
        // this method returns.
        enabledData.postValue(enable);
    }
}
