package app.main.ui.settings;

/**
 * A copy of how the home page lists its shortcuts; HomePageStore.saveListSettings keeps it.
 * The sort mode is whether titles are shown and the view mode whether addresses are shown: each
 * pair of names reads and writes one value.
 */
public class ListSettings {

    private boolean showTitle;
    private boolean showSubtitle;

    public ListSettings(boolean showTitle, boolean showSubtitle) {
        this.showTitle = showTitle;
        this.showSubtitle = showSubtitle;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setSortMode(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowSubtitle() {
        return showSubtitle;
    }

    public void setViewMode(boolean showSubtitle) {
        this.showSubtitle = showSubtitle;
    }
}
