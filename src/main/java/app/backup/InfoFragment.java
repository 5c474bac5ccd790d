/*
 * A settings page giving only a title; the base class's empty rows leave it showing the empty
 * text.
 */
package app.backup;

import mark.vib.R;

/** The information page. */
public class InfoFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str02d2;
    }
}
