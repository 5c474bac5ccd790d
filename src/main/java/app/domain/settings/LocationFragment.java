/*
 * Key 4 gives MODES choices over getCache, with sites read by their getCache.
 */
package app.domain.settings;

import mark.vib.R;

/** The cache page of the site settings list (row 4). */
public class LocationFragment extends SettingPageFragment {

    public LocationFragment() {
        super(4, R.string.str00a5);
    }
}
