/*
 * Common data of a chat message: the id, chat id and time are fixed, and the text is the only
 * mutable field. A reply can therefore be updated in place as parts arrive, while the same object
 * stays in the list.
 */
package app.chat.items;

/** A message of a chat: the user's prompt or the assistant's reply. */
public abstract class ChatMessage {

    private final String id;
    private final String conversationId;
    private final long time;
    private String text;

    protected ChatMessage(String id, String conversationId, String text, long time) {
        this.id = id;
        this.conversationId = conversationId;
        this.text = text;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getText() {
        return text;
    }

    /** A reply grows while it streams in. */
    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }
}
