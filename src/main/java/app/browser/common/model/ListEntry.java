/*
 * Holds an address together with the open type its javadoc describes. Both are fixed when the
 * entry is made.
 */
package app.browser.common.model;

/**
 * An address to open, with how: 1 in a new tab that is shown, 2 and 3 in a tab behind the
 * current one (2 for the first of several, 3 for the rest).
 */
public class ListEntry {

    private final String url;
    /**
     * Stored as given; no other value is rejected here.
     */
    private final int openType;

    public ListEntry(String url, int openType) {
        this.url = url;
        this.openType = openType;
    }

    public String getUrl() {
        return url;
    }

    public int getOpenType() {
        return openType;
    }
}
