/*
 * A settings page that supplies only its title string; it builds no rows, so the base class shows
 * the empty text.
 */
package app.backup;

import mark.vib.R;

/** The user agent page (settings row "User agent"); the profile itself is chosen per site and globally on the site-settings pages. */
public class DisplaySettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str004b;
    }
}
