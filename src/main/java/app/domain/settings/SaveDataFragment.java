/*
 * Key 2 gives three choices over images on and Wi-Fi only, with sites read by hasImages.
 */
package app.domain.settings;

import mark.vib.R;

/** The images page of the site settings list (row 2). */
public class SaveDataFragment extends SettingPageFragment {

    public SaveDataFragment() {
        super(2, R.string.str019a);
    }
}
