/*
 * Key 3 lists the profiles as choices and stores the chosen profile id in the holder.
 */
package app.domain.settings;

import mark.vib.R;

/** The user agent profile page of the site settings list (row 3). */
public class ProfileFragment extends SettingPageFragment {

    public ProfileFragment() {
        super(3, R.string.str004b);
    }
}
