/*
 * One eagerly made instance that forwards getUserScripts to FileRepositoryProvider, so it holds no
 * parts of its own and returns whatever the provider holds.
 */
package app.browser.core;

import app.browser.inject.FileRepositoryProvider;

/** The program's parts under the name the account page uses; they live in FileRepositoryProvider. */
public final class AppComponents {

    private static final AppComponents INSTANCE = new AppComponents();

    private AppComponents() {
    }

    public static AppComponents get() {
        return INSTANCE;
    }

    public UserScripts getUserScripts() {
        return FileRepositoryProvider.getUserScripts();
    }
}
