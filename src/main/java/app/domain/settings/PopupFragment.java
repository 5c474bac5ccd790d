/*
 * Key 11 gives MODES choices over getSaveMode, with sites read by their getSaveMode.
 */
package app.domain.settings;

import mark.vib.R;

/** The data saver page of the site settings list (row 11). */
public class PopupFragment extends SettingPageFragment {

    public PopupFragment() {
        super(11, R.string.str022e);
    }
}
