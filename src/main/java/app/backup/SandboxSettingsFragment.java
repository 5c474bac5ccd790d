/*
 * A settings page that only names its title; with no rows, it shows the base class's empty text.
 */
package app.backup;

import mark.vib.R;

/** The sandbox page. */
public class SandboxSettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.sandbox;
    }
}
