/*
 * A settings page that only sets its title; the inherited empty row list makes it show the empty
 * text.
 */
package app.backup;

import mark.vib.R;

/** The basic settings page (general settings row 26). */
public class GeneralSettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str0306;
    }
}
