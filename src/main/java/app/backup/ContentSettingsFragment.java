package app.backup;

import mark.vib.R;

/** The reader mode page. */
public class ContentSettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str027f;
    }
}
