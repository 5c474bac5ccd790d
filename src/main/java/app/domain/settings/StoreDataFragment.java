/*
 * Opens the settings-list page for row 8, titled by R.string.str01c2, through the
 * SettingPageFragment constructor.
 */
package app.domain.settings;

import mark.vib.R;

/** The location page of the site settings list (row 8). */
public class StoreDataFragment extends SettingPageFragment {

    public StoreDataFragment() {
        super(8, R.string.str01c2);
    }
}
