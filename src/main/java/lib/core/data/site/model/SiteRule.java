/*
 * Holder for the two newline-joined pattern texts that SiteStore reads and writes; either may be
 * null, which is how the no-argument constructor leaves both. Only the allowed text has a setter,
 * so the denied text is fixed when the object is built.
 */
package lib.core.data.site.model;

/**
 * The URL patterns of a site ("https://example.com/*"), as RuleCodec encodes them: those the site
 * applies to and those it does not.
 */
public class SiteRule {

    private String allowedRules;
    private String deniedRules;

    public SiteRule() {
    }

    public SiteRule(String allowedRules, String deniedRules) {
        this.allowedRules = allowedRules;
        this.deniedRules = deniedRules;
    }

    public String getAllowedRules() {
        return allowedRules;
    }

    public void setAllowedRules(String allowedRules) {
        this.allowedRules = allowedRules;
    }

    public String getDeniedRules() {
        return deniedRules;
    }
}
