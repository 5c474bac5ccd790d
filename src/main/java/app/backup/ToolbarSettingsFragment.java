/*
 * A settings page that gives only its title; with no rows, it falls back to the base class's empty
 * text.
 */
package app.backup;

import mark.vib.R;

/** The toolbar page; the menu's items are arranged on the menu pages. */
public class ToolbarSettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str02c1;
    }
}
