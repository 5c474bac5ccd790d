/*
 * A one-row settings page showing the stored proxy as its summary. Tapping the row opens a dialog
 * with a single edit field that holds the current value. Confirming writes the trimmed text back
 * through AppSettingsHolder.setProxy, then calls refresh() so the row's summary is rebuilt from
 * the new setting.
 */
package app.backup;

import java.util.ArrayList;
import java.util.List;

import app.browser.inject.FileRepositoryProvider;
import app.core.data.settings.AppSettingsHolder;
import app.ui.dialog.DialogBuilder;
import lib.ui.kit.item.ValueItem;
import mark.vib.R;

/** The proxy page: the proxy's host:port, typed in a dialog (empty for none). */
public class ProxySettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str0170;
    }

    @Override
    protected List<Object> buildRows() {
        List<Object> rows = new ArrayList<>();
        // The summary comes from getProxySummary rather than the raw getProxy value, and it is
        // read anew each time refresh() rebuilds the rows.
        rows.add(new ValueItem(1, getString(R.string.str0170),
                FileRepositoryProvider.getSettings().getProxySummary()));
        return rows;
    }

    @Override
    protected void onRowClick(ValueItem row) {
        AppSettingsHolder settings = FileRepositoryProvider.getSettings();
        // The page has only one row, so any click opens this dialog, regardless of which row was
        // passed.
        DialogBuilder.create(requireContext())
                .setTitle(R.string.str0170)
                .addEditText(settings.getProxy(), "host:port", 1)
                .setNeutralButtonWithResult(android.R.string.ok, (v, result) -> {
                    // OK sits on the neutral button, whose callback receives the field texts, and
                    // edits[0] is the only field. Whitespace is trimmed, so a field with only
                    // spaces stores an empty value.
                    settings.setProxy(result.edits[0].trim());
                    // Without this call, the row would keep showing the summary from before the
                    // edit.
                    refresh();
                })
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }
}
