/*
 * Key 13 gives its own two choices over isNotifyOn, with sites read by hasNotify.
 */
package app.domain.settings;

import mark.vib.R;

/** The notifications page of the site settings list (row 13). */
public class HiddenFragment extends SettingPageFragment {

    public HiddenFragment() {
        super(13, R.string.str0254);
    }
}
