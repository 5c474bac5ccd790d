/*
 * Wraps a fragment's permission request so that callers pass a callback instead of handling the
 * result themselves.
 */
package i.a.x.h0;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

/** Result launchers of fragments. */
public final class Launchers {

    private Launchers() {
    }

    /** Asks for a permission; onGranted runs when it was granted. Register before the start. */
    public static ActivityResultLauncher<String> register(Fragment fragment, Runnable onGranted) {
        // Registration must happen before the fragment is started. Launch the returned launcher
        // with the permission name; a denial calls nothing.
        return fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                onGranted.run();
            }
        });
    }
}
