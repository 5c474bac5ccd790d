/*
 * Answers two hardware questions by asking the package manager for system features: any camera,
 * and a camera flash.
 */
package app.core.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/** What camera hardware the device has. */
public final class CameraUtils {

    private CameraUtils() {
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
