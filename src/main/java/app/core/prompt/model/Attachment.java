/*
 * Immutable holder of a page's address, title and text. AttachmentCodec carries it through a
 * Bundle under the keys url, title and content.
 */
package app.core.prompt.model;

/**
 * The web page handed to the assistant: its address, title and text, which fill a template's
 * {{webpage_url}}, {{webpage_title}} and {{webpage_content}} placeholders.
 */
public class Attachment {

    private final String url;
    private final String title;
    private final String content;

    public Attachment(String url, String title, String content) {
        this.url = url;
        this.title = title;
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
