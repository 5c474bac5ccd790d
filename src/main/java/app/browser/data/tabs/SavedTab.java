/*
 * An immutable record of one saved page as read from the saved-tabs table: the id is the row id as
 * text and time is the save time in milliseconds.
 */
package app.browser.data.tabs;

/** A page that was open in a tab: its address, title and when it was saved. */
public class SavedTab {

    private final String id;
    private final String url;
    private final String title;
    private final long time;

    public SavedTab(String id, String url, String title, long time) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public long getTime() {
        return time;
    }
}
