package app.subscriptions;

import d.h.c.FilterEngine;

import app.core.data.settings.AppSettingsHolder;

/**
 * Static setters for the fragment's public dependency fields.
 */
public final class SubscriptionsFragmentInjector {

    public static void injectPresenter(SubscriptionsFragment fragment, AppSettingsHolder presenter) {
        fragment.settingsHolder = presenter;
    }

    public static void injectPrefs(SubscriptionsFragment fragment, FilterEngine prefs) {
        fragment.filter = prefs;
    }
}
