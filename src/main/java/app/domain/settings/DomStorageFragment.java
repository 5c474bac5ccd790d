/*
 * Key 7 gives AUTO_OFF choices over isZoomDefault, with sites read by getZoom.
 */
package app.domain.settings;

import mark.vib.R;

/** The zoom page of the site settings list (row 7). */
public class DomStorageFragment extends SettingPageFragment {

    public DomStorageFragment() {
        super(7, R.string.str0201);
    }
}
