package app.backup;

import mark.vib.R;

/** The privacy page; its settings are kept on the site-settings and password pages. */
public class PrivacySettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str02d3;
    }
}
