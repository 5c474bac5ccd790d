/*
 * Adds nothing to ChatMessage; ChatViewModel creates it empty and fills its text as a streamed
 * reply arrives.
 */
package app.chat.items;

/** What the assistant answered, or the reason it could not. */
public class ReplyMessage extends ChatMessage {

    public ReplyMessage(String id, String conversationId, String text, long time) {
        super(id, conversationId, text, time);
    }
}
