package app.main.ui.settings;

/**
 * A copy of how the home page lists its shortcuts (whether titles and addresses are shown);
 * HomePageStore.saveListSettings keeps it.
 */
public class ListSettings {

    /**
     * When true, each shortcut shows its title, or its URL when the title is empty.
     */
    private boolean showTitle;
    /**
     * When true, each shortcut also shows its URL in a smaller line.
     */
    private boolean showSubtitle;

    public ListSettings(boolean showTitle, boolean showSubtitle) {
        this.showTitle = showTitle;
        this.showSubtitle = showSubtitle;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowSubtitle() {
        return showSubtitle;
    }

    public void setShowSubtitle(boolean showSubtitle) {
        this.showSubtitle = showSubtitle;
    }
}
