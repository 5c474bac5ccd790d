/*
 * Exposes one shared instance whose siteStore call asks FileRepositoryProvider each time, so init
 * must have run first or the call throws.
 */
package app.browser.share;

import app.browser.inject.FileRepositoryProvider;
import lib.core.data.site.SiteStore;

/** Hands the site list the store that the program's services create. */
public final class AppServices {

    private static final AppServices INSTANCE = new AppServices();

    private AppServices() {
    }

    public static AppServices get() {
        return INSTANCE;
    }

    public SiteStore siteStore() {
        return FileRepositoryProvider.getSiteStore();
    }
}
