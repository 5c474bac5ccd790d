/*
 * Opens the settings-list page for row 10, titled by R.string.str026f, through the
 * SettingPageFragment constructor.
 */
package app.domain.settings;

import mark.vib.R;

/** The vibration page of the site settings list (row 10). */
public class VibrateFragment extends SettingPageFragment {

    public VibrateFragment() {
        super(10, R.string.str026f);
    }
}
