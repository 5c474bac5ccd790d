/*
 * A settings page supplying only a title; it has no rows, so the base class's empty text appears.
 */
package app.backup;

import mark.vib.R;

/** The web engine page, shown once the hidden options are on. */
public class WebEngineSettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str0146;
    }
}
