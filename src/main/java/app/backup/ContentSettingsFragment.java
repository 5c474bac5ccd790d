/*
 * A settings page that supplies only its title; it has no rows, so the base class shows its empty
 * text.
 */
package app.backup;

import mark.vib.R;

/** The AI assistant's page of the settings (row 30, the name of main-menu item 36). */
public class ContentSettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str027f;
    }
}
