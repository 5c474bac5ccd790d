/*
 * Keeps one process-wide flag that the first call to shouldShowPrompt sets.
 */
package app.core.common.util;

/** When to explain a permission before the system asks for it. */
public final class PermissionUtils {

    /**
     * Static, so it resets only with a new process; synchronized access lets just one caller get
     * false.
     */
    private static boolean asked;

    private PermissionUtils() {
    }

    /**
     * False the first time in a run, so that the system's request comes at once; true afterwards,
     * so that a screen opened again explains first and asks only when the user taps.
     */
    public static synchronized boolean shouldShowPrompt() {
        boolean prompt = asked;
        asked = true;
        return prompt;
    }
}
