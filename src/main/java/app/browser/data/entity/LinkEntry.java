/*
 * An immutable pair of an address and its title, both set in the constructor and only read
 * afterwards.
 */
package app.browser.data.entity;

/** A link for a shortcut: its address and the title it is shown with. */
public class LinkEntry {

    private final String url;
    private final String title;

    public LinkEntry(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
