/*
 * Gives fragments a single static call for registering a permission launcher; the caller keeps the
 * returned launcher and launches it with the permission's name.
 */
package app.browser.core.util;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import i.a.x.h0.Launchers;

/** Asks for runtime permissions on behalf of a fragment. */
public final class PermissionRequests {

    private PermissionRequests() {
    }

    /**
     * Registers a permission request (call before the fragment is created); onGranted runs when
     * the user grants the permission launched, and nothing happens on a denial.
     */
    public static ActivityResultLauncher<String> register(Fragment fragment, Runnable onGranted) {
        // Delegates entirely, so the timing rule in the method's note comes from the fragment's
        // own result registration.
        return Launchers.register(fragment, onGranted);
    }
}
