/*
 * Key 9 gives three choices over blocking redirects on and locked, and no sites are listed.
 */
package app.domain.settings;

import mark.vib.R;

/** The block redirects page of the site settings list (row 9). */
public class JavascriptFragment extends SettingPageFragment {

    public JavascriptFragment() {
        super(9, R.string.str00ba);
    }
}
