/*
 * Key 5 gives AUTO_OFF choices over isUserAgentDefault, with sites read by getUserAgent.
 */
package app.domain.settings;

import mark.vib.R;

/** The browser identity page of the site settings list (row 5). */
public class CookiesFragment extends SettingPageFragment {

    public CookiesFragment() {
        super(5, R.string.str01d6);
    }
}
