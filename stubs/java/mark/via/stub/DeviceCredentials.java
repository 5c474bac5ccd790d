package mark.via.stub;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Stand-in for the device's identity check (screen lock or fingerprint) that the browser asks
 * before it shows, copies or exports saved passwords. There is no device here, so the answer is
 * the one the run or the test gives: -DdeviceCredentials=pass (or fail) on the command line, or
 * {@link #answer} set by a test. With no answer given, the check is refused. The answer comes
 * after the caller returns, as the device's prompt would.
 */
public final class DeviceCredentials {

    /** The answer to give: true passes the check, false or null refuses it. */
    public static volatile Boolean answer = "pass".equals(System.getProperty("deviceCredentials"))
            ? Boolean.TRUE : null;

    private DeviceCredentials() {
    }

    /** Asks the user to prove who they are; the result says whether they did. */
    public static void check(String title, String message, Consumer<Boolean> result) {
        // Reads answer when check is called; title and message go unused.
        boolean passed = Boolean.TRUE.equals(answer);
        new Handler(Looper.getMainLooper()).post(() -> result.accept(passed));
    }
}
