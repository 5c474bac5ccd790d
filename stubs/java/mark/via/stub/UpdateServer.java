package mark.via.stub;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * STAND-IN for the app's update server, which cannot be reached here. It knows one release: the
 * version that is installed, so every check finds nothing newer.
 */
public final class UpdateServer {

    private UpdateServer() {
    }

    /** The newest version name the server offers for the app. */
    public static String latestVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
