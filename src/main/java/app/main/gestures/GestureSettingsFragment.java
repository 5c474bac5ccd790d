package app.main.gestures;

import app.backup.SettingsPageFragment;
import mark.vib.R;

/** The gestures page. */
public class GestureSettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str005d;
    }
}
