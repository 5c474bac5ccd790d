package app.browser.core.util;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

/** Asks for runtime permissions on behalf of a fragment. */
public final class PermissionRequests {

    private PermissionRequests() {
    }

    /**
     * Registers a permission request (call before the fragment is created); onGranted runs when
     * the user grants the permission launched, and nothing happens on a denial.
     */
    public static ActivityResultLauncher<String> register(Fragment fragment, Runnable onGranted) {
        return fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (Boolean.TRUE.equals(granted)) {
                    onGranted.run();
                }
            });
    }
}
