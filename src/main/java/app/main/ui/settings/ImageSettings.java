package app.main.ui.settings;

/**
 * A copy of how the home page's logo is drawn: the size of an image logo in px (0 is automatic;
 * getLineSpacing reads the width and getTextSize the height), its opacity in percent, and the
 * size and style of a text logo (its size is kept as the padding).
 */
public class ImageSettings {

    private int width;
    private int height;
    private int opacity;
    private int padding;
    private boolean bold;
    private boolean italic;

    public ImageSettings(int width, int height, int opacity, int padding, boolean bold,
                         boolean italic) {
        this.width = width;
        this.height = height;
        this.opacity = opacity;
        this.padding = padding;
        this.bold = bold;
        this.italic = italic;
    }

    public int getLineSpacing() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getTextSize() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }
}
