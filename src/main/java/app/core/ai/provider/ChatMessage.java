/*
 * Immutable role-and-text pair that ItemRepository turns into one JSON object of the request's
 * messages array; user and assistant are shorthands for the two roles ChatViewModel sends.
 */
package app.core.ai.provider;

/** One message of a chat-completions request: a role ("system", "user", "assistant") and text. */
public class ChatMessage {

    private final String role;
    private final String content;

    public ChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public static ChatMessage user(String content) {
        return new ChatMessage("user", content);
    }

    public static ChatMessage assistant(String content) {
        return new ChatMessage("assistant", content);
    }

    public String getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
