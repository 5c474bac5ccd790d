/*
 * Holds the one label shown on the attached-page chip; the label is fixed once the chip is made.
 */
package app.chat.items;

/** The chip of the web page attached to a new chat: the page's title, or its address. */
public class Attachment {

    private final String title;

    public Attachment(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
