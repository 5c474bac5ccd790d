/*
 * Gives chats value equality for list rows. Two items are equal when id, title and update time all
 * match.
 */
package app.data.model;

import java.util.Objects;

/** A chat as a row of the chat list; two rows are equal when they show the same. */
public class ListItem extends Conversation {

    public ListItem(String id, String title, long updatedAt) {
        super(id, title, updatedAt);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListItem && Objects.equals(getId(), ((ListItem) other).getId())
                && Objects.equals(getTitle(), ((ListItem) other).getTitle())
                && getUpdatedAt() == ((ListItem) other).getUpdatedAt();
    }

    @Override
    public int hashCode() {
        // Omits updatedAt, but equal items still hash alike because equals checks every hashed
        // field and more.
        return Objects.hash(getId(), getTitle());
    }
}
