/*
 * An immutable value holding one profile's numeric id, its display title and its user agent text,
 * all fixed at construction.
 */
package app.browser.data.profile.item;

/** A user agent profile: its id, the name shown, and the user agent text (null for the default). */
public class ProfileItem {

    private final int id;
    private final String title;
    private final String value;

    public ProfileItem(int id, String title, String value) {
        this.id = id;
        this.title = title;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
