package app.main.ui.settings;

/**
 * A copy of how the home page's logo is drawn: the size of an image logo in px (0 is automatic),
 * its opacity in percent, and the size and style of a text logo.
 */
public class ImageSettings {

    /**
     * In px for an image logo; 0 is written out as "auto". The stored default is 72.
     */
    private int width;
    /**
     * Same rule as width. The stored default is 0, so the height follows the image's aspect ratio.
     */
    private int height;
    /**
     * 0 to 100 percent. HomePageBuilder divides by 100, so 50 becomes opacity 0.50.
     */
    private int opacity;
    /**
     * Font size in px, used only by a text logo (type 2). The default is 24.
     */
    private int textSize;
    private boolean bold;
    private boolean italic;

    public ImageSettings(int width, int height, int opacity, int textSize, boolean bold,
                         boolean italic) {
        this.width = width;
        this.height = height;
        this.opacity = opacity;
        this.textSize = textSize;
        this.bold = bold;
        this.italic = italic;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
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

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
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
