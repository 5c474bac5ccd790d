/*
 * Plain holder for a site's id and on/off state as SiteStore reads them; setEnabled changes only
 * this object, not the stored row.
 */
package lib.core.data.site.model;

/** A site of the site list: its id (above 0) and whether it is switched on. */
public class Site {

    private final int id;
    private boolean enabled;

    public Site(int id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
