/*
 * Sets a toolbar title from a string or a resource id; the resource form resolves the text through
 * the toolbar's own context and then calls the string form.
 */
package app.browser.common.util;

import lib.ui.kit.toolbar.ToolbarMenu;

/** Sets the title of a page's toolbar. */
public final class ToolbarUtils {

    private ToolbarUtils() {
    }

    public static void setTitle(ToolbarMenu toolbar, String title) {
        toolbar.setTitle(title);
    }

    public static void setTitle(ToolbarMenu toolbar, int titleRes) {
        setTitle(toolbar, toolbar.getContext().getString(titleRes));
    }
}
