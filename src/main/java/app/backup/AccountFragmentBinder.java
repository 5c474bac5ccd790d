/*
 * Static setters that put the preference store and account settings into AccountFragment's fields,
 * so injection fills them before its view is created.
 */
package app.backup;

import lib.common.storage.PrefsStore;

import app.core.data.settings.AppSettingsHolder;

/**
 * @see AccountFragment
 */
public final class AccountFragmentBinder {

    public static void setClient(AccountFragment fragment, PrefsStore client) {
        fragment.client = client;
    }

    public static void setAccount(AccountFragment fragment, AppSettingsHolder account) {
        fragment.account = account;
    }
}
