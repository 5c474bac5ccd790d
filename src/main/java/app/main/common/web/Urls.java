/*
 * Holds the text the custom home page field is preset to.
 */
package app.main.common.web;

/** Addresses the settings offer. */
public final class Urls {

    /** What the custom home page field starts with when none is set: the user types the rest. */
    public static final String DEFAULT_URL = "https://";

    private Urls() {
    }
}
