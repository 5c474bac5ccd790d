/*
 * Provides static setters that place a settings holder and a filter engine into a
 * SubscriptionsListFragment's public fields; each method assigns one field and nothing else.
 */
package app.subscriptions;

import d.h.c.FilterEngine;

import app.core.data.settings.AppSettingsHolder;

public final class SubscriptionsListInjector {

    public static void injectSettingsHolder(SubscriptionsListFragment fragment,
                                       AppSettingsHolder settingsHolder) {
        fragment.settingsHolder = settingsHolder;
    }

    public static void injectFilterEngine(SubscriptionsListFragment fragment, FilterEngine filterEngine) {
        fragment.filterEngine = filterEngine;
    }
}
