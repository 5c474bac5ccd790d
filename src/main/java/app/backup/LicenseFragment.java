/*
 * A settings page that lists a fixed set of library names, one row each, all with the same licence
 * text; clicks do nothing because onRowClick is not overridden.
 */
package app.backup;

import java.util.ArrayList;
import java.util.List;

import lib.ui.kit.item.ValueItem;
import mark.vib.R;

/** The open source licences page: each library the app is built with, and its licence. */
public class LicenseFragment extends SettingsPageFragment {

    private static final String[] LIBRARIES = {
            "AndroidX", "Kotlin Standard Library", "RxJava", "RxAndroid", "ZXing"};

    @Override
    protected int getTitleRes() {
        return R.string.str0237;
    }

    @Override
    protected List<Object> buildRows() {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < LIBRARIES.length; i++) {
            // The array index i becomes the row's first ValueItem argument, so the rows carry 0 to
            // 4 in array order.
            rows.add(new ValueItem(i, LIBRARIES[i], "Apache License 2.0"));
        }
        return rows;
    }
}
