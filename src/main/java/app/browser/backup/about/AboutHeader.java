/*
 * A plain immutable value holding what the About page's top row shows; AboutHeaderBinder draws it.
 */
package app.browser.backup.about;

/** The About page's top row: the app's icon, name, version, build and a line about it. */
public class AboutHeader {

    public final String appName;
    public final String version;
    public final String buildInfo;
    public final String subtitle;
    /**
     * A drawable resource id, passed to setImageResource when the header is bound.
     */
    public final int iconRes;

    public AboutHeader(String appName, String version, String buildInfo, String subtitle,
                       int iconRes) {
        this.appName = appName;
        this.version = version;
        this.buildInfo = buildInfo;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
    }
}
