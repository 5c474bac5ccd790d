/*
 * Keeps two domain lists for JavaScript rules and answers whether scripts should run on a site, an
 * explicit rule taking precedence over the caller's general setting. The lists are held as given,
 * not copied, so changes here change the caller's lists, which must be modifiable.
 */
package app.core.domain.settings.model;

import java.util.List;

/** The sites whose JavaScript is allowed and those where it is blocked, as the rules screen lists them. */
public class SiteRules {

    private final List<String> blockedDomains;
    private final List<String> allowedDomains;

    public SiteRules(List<String> blockedDomains, List<String> allowedDomains) {
        this.blockedDomains = blockedDomains;
        this.allowedDomains = allowedDomains;
    }

    public List<String> getAllowedDomains() {
        return allowedDomains;
    }

    public List<String> getBlockedDomains() {
        return blockedDomains;
    }

    /** Puts the site in the allowed or the blocked list; false when it was there already. */
    public boolean setRule(String domain, boolean allowed) {
        List<String> target = allowed ? allowedDomains : blockedDomains;
        if (target.contains(domain)) {
            return false;
        }
        (allowed ? blockedDomains : allowedDomains).remove(domain);
        target.add(domain);
        return true;
    }

    /** True for an allowed site, false for a blocked one, else fallback. */
    public boolean isEnabledFor(String domain, boolean fallback) {
        // Checked first, so a domain the constructor received in both lists reads as allowed.
        if (allowedDomains.contains(domain)) {
            return true;
        }
        return !blockedDomains.contains(domain) && fallback;
    }

    /** Takes the site out of both lists. */
    public void remove(String domain) {
        allowedDomains.remove(domain);
        blockedDomains.remove(domain);
    }

    public boolean contains(String domain) {
        return allowedDomains.contains(domain) || blockedDomains.contains(domain);
    }
}
