package app.main.ui.settings;

/**
 * What the home page shows: its custom text, and its logo by type (0 default, 1 image, 2 text,
 * 3 HTML, 4 none) with the logo's markup. HomePageStore.apply keeps it.
 */
public class HomePageState {

    private String text;
    /**
     * Read by HomePageBuilder.logo; any value other than 0, 1 or 2 puts the markup in raw.
     */
    private int type;
    private String html;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
