/*
 * A process-wide singleton that holds no store of its own; getStore fetches the user scripts from
 * FileRepositoryProvider on every call.
 */
package app.main.web;

import app.browser.core.UserScripts;
import app.browser.inject.FileRepositoryProvider;

/** The browser's extensions: the user's scripts that run on pages. */
public final class ExtensionsManager {

    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static final ExtensionsManager INSTANCE = new ExtensionsManager();

    private ExtensionsManager() {
    }

    public static ExtensionsManager getInstance() {
        return INSTANCE;
    }

    /** Where the extensions are kept. */
    public UserScripts getStore() {
        return FileRepositoryProvider.getUserScripts();
    }
}
