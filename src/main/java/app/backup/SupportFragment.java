/*
 * A settings page that supplies only its title; because it has no rows, the inherited empty text
 * is shown.
 */
package app.backup;

import mark.vib.R;

/** The support page, opened from the About page's header. */
public class SupportFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.support;
    }
}
