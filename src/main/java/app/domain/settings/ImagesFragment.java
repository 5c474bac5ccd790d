/*
 * Key 6 gives AUTO_OFF choices over isAutoSaveDefault, with sites read by getAutoSave.
 */
package app.domain.settings;

import mark.vib.R;

/** The auto save page of the site settings list (row 6). */
public class ImagesFragment extends SettingPageFragment {

    public ImagesFragment() {
        super(6, R.string.str0088);
    }
}
