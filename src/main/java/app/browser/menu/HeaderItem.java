/*
 * Holds the text of one section title shown by HeaderDelegate.
 */
package app.browser.menu;

public class HeaderItem {
    public final String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
