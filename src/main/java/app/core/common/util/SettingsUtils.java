/*
 * Wraps the jump to this app's system settings page so that a missing settings activity is only
 * logged as a warning and never reaches the caller.
 */
package app.core.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import app.browser.common.util.AppInfo;
import common.log.Logger;

/** Opens the system's settings screens. */
public final class SettingsUtils {

    private SettingsUtils() {
    }

    /** The system's page of this app, where its permissions are granted. */
    public static void openAppSettings(Activity activity) {
        try {
            AppInfo.openAppSettings(activity);
        } catch (ActivityNotFoundException e) {
            Logger.warn(e);
        }
    }
}
