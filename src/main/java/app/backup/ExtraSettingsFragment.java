/*
 * A settings page that gives only a title resource; with no rows of its own, it shows the base
 * class's empty text.
 */
package app.backup;

import mark.vib.R;

/** The page of further settings (general settings key 11, which no row shows). */
public class ExtraSettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str0208;
    }
}
