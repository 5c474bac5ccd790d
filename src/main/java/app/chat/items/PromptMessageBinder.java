/*
 * Passes true, so prompts sit at the end side inside a bubble.
 */
package app.chat.items;

/** Binds the user's prompt to a row at the end side. */
public class PromptMessageBinder extends MessageBinder<PromptMessage> {

    public PromptMessageBinder() {
        super(true);
    }
}
