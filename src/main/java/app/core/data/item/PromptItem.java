/*
 * Holds one template as a mutable bean whose type is fixed at construction, while id, preview,
 * search key and timestamps are left for the caller, or for ItemRepository when it reads a row.
 */
package app.core.data.item;

/**
 * A prompt template: a title and a text whose placeholders are filled when it is sent. Type 1
 * is a template for the current web page ({{webpage_*}}), any other type one for typed text
 * ({{input}}).
 */
public class PromptItem {

    /**
     * Only these two values are named; the type field takes any int unchecked.
     */
    public static final int TYPE_WEBPAGE = 1;
    public static final int TYPE_INPUT = 2;

    private String id;
    private int type;
    private String title;
    private String content;
    /**
     * Derived from content by PromptTextUtils.buildPreview and buildSearchKey; setContent does not
     * rebuild them.
     */
    private String preview;
    private String searchKey;
    private long createdAt;
    private long updatedAt;

    /**
     * The id starts null, both timestamps 0, and preview and searchKey stay null until set.
     */
    public PromptItem(int type, String title, String content) {
        this.type = type;
        this.title = title;
        this.content = content;
    }

    public static PromptItem createWebpage(String title, String content) {
        return new PromptItem(TYPE_WEBPAGE, title, content);
    }

    public static PromptItem createInput(String title, String content) {
        return new PromptItem(TYPE_INPUT, title, content);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
