/*
 * Adds no fields to ChatMessage; the type alone tells ChatViewModel to send the text as a user
 * message.
 */
package app.chat.items;

/** What the user sent. */
public class PromptMessage extends ChatMessage {

    public PromptMessage(String id, String conversationId, String text, long time) {
        super(id, conversationId, text, time);
    }
}
