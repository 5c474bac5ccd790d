/*
 * Sets a TabListFragment's repository field, the store its loads and edits use.
 */
package app.browser.share;

import app.browser.data.tabs.SavedTabStore;

public final class TabRepositoryInjector {
    public static void injectRepository(TabListFragment fragment, SavedTabStore repository) {
        fragment.repository = repository;
    }
}
