/*
 * Holds one AI service's settings as a plain bean: name, base URL, API key and model list, plus an
 * id, a sort position and two timestamps that callers set. Each field is read and written through
 * its own getter and setter with no checks, except the model list, which the setter keeps
 * non-null.
 */
package app.core.ai.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * An AI service the assistant talks to: its name, the base URL of its chat-completions API
 * (without "/chat/completions"), the API key and the models the user listed.
 */
public class Provider {

    private String id;
    private String name;
    private String url;
    private String apiKey;
    private List<String> models = new ArrayList<>();
    private int order;
    private long createdAt;
    private long updatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Never null. */
    public List<String> getModels() {
        return models;
    }

    public void setModels(List<String> models) {
        // A null list becomes a new empty one, so getModels never returns null; a non-null list is
        // kept as the same object, so later changes to it show here.
        this.models = models == null ? new ArrayList<>() : models;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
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
