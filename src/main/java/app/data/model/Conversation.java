/*
 * Immutable chat record; updatedAt orders chats in ItemRepository.getConversations, newest first.
 */
package app.data.model;

/** A chat with the assistant: its id, its title and when it last changed. */
public class Conversation {

    private final String id;
    private final String title;
    private final long updatedAt;

    public Conversation(String id, String title, long updatedAt) {
        this.id = id;
        this.title = title;
        this.updatedAt = updatedAt;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
