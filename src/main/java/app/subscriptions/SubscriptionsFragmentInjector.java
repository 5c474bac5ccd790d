/*
 * Holds two static setters that assign a settings holder and a filter engine directly to a
 * SubscriptionsFragment's public fields, one field per method.
 */
package app.subscriptions;

import d.h.c.FilterEngine;

import app.core.data.settings.AppSettingsHolder;

public final class SubscriptionsFragmentInjector {

    public static void injectSettingsHolder(SubscriptionsFragment fragment, AppSettingsHolder settingsHolder) {
        fragment.settingsHolder = settingsHolder;
    }

    public static void injectFilterEngine(SubscriptionsFragment fragment, FilterEngine filterEngine) {
        fragment.filter = filterEngine;
    }
}
