/*
 * Key 15 gives ON_OFF choices over isDoNotTrack, and no sites are listed.
 */
package app.domain.settings;

import mark.vib.R;

/** The do not track page of the site settings list (row 15). */
public class DoNotTrackFragment extends SettingPageFragment {

    public DoNotTrackFragment() {
        super(15, R.string.a0a);
    }
}
