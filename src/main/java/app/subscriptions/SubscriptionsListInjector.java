package app.subscriptions;

import d.h.c.FilterEngine;

import app.core.data.settings.AppSettingsHolder;

/**
 * Static setters for the settings holder and filter engine fields the fragment reads.
 */
public final class SubscriptionsListInjector {

    public static void injectPresenter(SubscriptionsListFragment fragment,
                                       AppSettingsHolder presenter) {
        fragment.settingsHolder = presenter;
    }

    public static void injectPrefs(SubscriptionsListFragment fragment, FilterEngine prefs) {
        fragment.filterEngine = prefs;
    }
}
