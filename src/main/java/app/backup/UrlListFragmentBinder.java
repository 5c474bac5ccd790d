/*
 * Assigns the domain settings store from which UrlListFragment reads its list; used for injection.
 */
package app.backup;

import app.browser.data.site.store.DomainSettingsRepository;

/**
 * @see UrlListFragment
 */
public final class UrlListFragmentBinder {

    public static void setStore(UrlListFragment fragment, DomainSettingsRepository store) {
        fragment.hostStore = store;
    }
}
