/*
 * Assigns the FilterEngine that FilterEditorFragment reads as store.
 */
package app.subscriptions;

import d.h.c.FilterEngine;

public final class FilterEditorInjector {

    public static void injectStore(FilterEditorFragment fragment, FilterEngine store) {
        fragment.store = store;
    }
}
