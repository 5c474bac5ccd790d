/*
 * Shows a settings page with one check-box row for the open-with-app setting and saves the setting
 * whenever the row is checked or cleared. buildRows reads the current value from the shared
 * settings holder, and onRowChecked writes the new value back and rebuilds the page. Row is the
 * immutable entity behind the check box.
 */
package app.browser.checkable;

import java.util.ArrayList;
import java.util.List;

import app.backup.SettingsPageFragment;
import app.browser.inject.FileRepositoryProvider;
import app.checkable.CheckableItem;
import app.core.data.settings.AppSettings;
import app.core.data.settings.AppSettingsHolder;
import lib.core.data.model.entity.Entity;
import mark.vib.R;

/** The media page: whether media the pages play is offered to another app (main-menu item 27). */
public class MediaSettingsFragment extends SettingsPageFragment {

    @Override
    protected int getTitleRes() {
        return R.string.str02d4;
    }

    @Override
    protected List<Object> buildRows() {
        // The check state is read once when the rows are built, so a row never follows later
        // changes by itself.
        boolean on = FileRepositoryProvider.getSettings().getSettings().isOpenWithAppEnabled();
        List<Object> rows = new ArrayList<>();
        // Row id 1 is the page's only row, so onRowChecked does not look at which row changed.
        rows.add(new CheckableItem(new Row(1, getString(R.string.open_with_app), on), true));
        return rows;
    }

    @Override
    protected void onRowChecked(CheckableItem row, boolean checked) {
        AppSettingsHolder holder = FileRepositoryProvider.getSettings();
        // Changes the settings object the holder returns and then saves it whole, so any other
        // settings it carries are written back unchanged.
        AppSettings settings = holder.getSettings();
        settings.setOpenWithAppEnabled(checked);
        holder.saveSettings(settings);
        // Row keeps the checked value it was built with, so the page only shows the saved state
        // once its rows are built again.
        refresh();
    }

    /** One setting shown as a row with a check box. */
    static final class Row implements Entity {

        private final long id;
        private final String title;
        private final boolean checked;

        Row(long id, String title, boolean checked) {
            this.id = id;
            this.title = title;
            this.checked = checked;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSummary() {
            // No summary line: the row shows only its title.
            return null;
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public boolean isDisabled() {
            return false;
        }
    }
}
