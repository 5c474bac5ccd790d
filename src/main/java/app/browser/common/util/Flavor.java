/*
 * Fixed answers about the build: isLite is always false and hasEngineNotice always true, so
 * callers' branches on them always go the same way.
 */
package app.browser.common.util;

/** What this build of the app includes: the full build, whose pages the system web view shows. */
public final class Flavor {

    private Flavor() {
    }

    /** Whether this is the small build without the update check; this build is the full one. */
    public static boolean isLite() {
        return false;
    }

    /** Whether the About page tells that pages are shown by the system web view. */
    public static boolean hasEngineNotice() {
        return true;
    }
}
