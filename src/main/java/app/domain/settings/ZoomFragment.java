/*
 * Opens the settings-list page for row 12, titled by R.string.str007b, through the
 * SettingPageFragment constructor.
 */
package app.domain.settings;

import mark.vib.R;

/** The ad blocking page of the site settings list (row 12). */
public class ZoomFragment extends SettingPageFragment {

    public ZoomFragment() {
        super(12, R.string.str007b);
    }
}
