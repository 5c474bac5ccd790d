/*
 * An immutable record of one visit, read through its getters when the backup writes each visit as
 * [url, title, time].
 */
package app.browser.data.model;

/** A visited page: its address, title and the time of the last visit (ms since 1970). */
public class HistoryItem {

    private final String url;
    private final String title;
    private final long time;

    public HistoryItem(String url, String title, long time) {
        this.url = url;
        this.title = title;
        this.time = time;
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
