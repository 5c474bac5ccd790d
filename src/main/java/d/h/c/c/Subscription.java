/*
 * A plain record of one filter-list subscription, filled by SubscriptionParser.parse and refreshed
 * by FilterLoader.update after a download. Two subscriptions are equal when their addresses match
 * ignoring case. The hash lowers the address the same way, so a subscription works as a key in
 * sets and maps. The same hash also names the list's local file.
 */
package d.h.c.c;

import java.util.Locale;

/**
 * A filter list the user subscribes to. Its address identifies it (in any case); it keeps the
 * path of the list's local copy, whether it is used, and what the last update read from the list.
 */
public class Subscription {

    private String url;
    private String title;
    private String filePath;
    /**
     * Starts true, so a parsed subscription is in use until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private String version;
    /** How long the list says it stays current, in ms; 0 when it says nothing. */
    private long expires;
    /** When the list was last downloaded, in ms since 1970; 0 for never. */
    private long lastUpdate;
    private int filterCount;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The list's title, or null while it has none. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getFilterCount() {
        return filterCount;
    }

    public void setFilterCount(int filterCount) {
        this.filterCount = filterCount;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Subscription && url != null
                && url.equalsIgnoreCase(((Subscription) other).url);
    }

    @Override
    public int hashCode() {
        // Lowers with Locale.ROOT, so addresses that are equal under equalsIgnoreCase give one
        // hash whatever the device locale; a null address hashes to 0.
        return url == null ? 0 : url.toLowerCase(Locale.ROOT).hashCode();
    }
}
