/*
 * Passes false, so replies sit at the start side without a bubble.
 */
package app.chat.items;

/** Binds the assistant's reply to a row at the start side. */
public class ReplyMessageBinder extends MessageBinder<ReplyMessage> {

    public ReplyMessageBinder() {
        super(false);
    }
}
