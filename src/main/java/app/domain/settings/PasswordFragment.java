/*
 * Key 16 gives ALLOWED choices over isPopupsOn, with sites read by hasPopups and popupsOn.
 */
package app.domain.settings;

import mark.vib.R;

/** The pop-ups page of the site settings list (row 16). */
public class PasswordFragment extends SettingPageFragment {

    public PasswordFragment() {
        super(16, R.string.str0277);
    }
}
