package app.core.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import common.log.Logger;

/** Opens the system's settings screens. */
public final class SettingsUtils {

    private SettingsUtils() {
    }

    /** The system's page of this app, where its permissions are granted. */
    public static void openAppSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (ActivityNotFoundException e) {
            Logger.warn(e);
        }
    }
}
