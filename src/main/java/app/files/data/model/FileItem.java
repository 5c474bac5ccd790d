/*
 * Plain holder for one saved password, filled by FileRepository from its columns and by the CSV
 * and autofill code. The alias getters return the same fields as the main ones, so setting the
 * domain also changes what getGroup and getPath return.
 */
package app.files.data.model;

/**
 * A saved password: the site (domain) it is for, the user name, the password and notes. Pages
 * name the same parts differently: key is the id, group and path the site, name the user, content
 * the password.
 */
public class FileItem {

    /**
     * Null for an item not yet stored; addAll gives a new entry a lower-case random UUID.
     */
    private String id;
    private String domain;
    private String user;
    private String password;
    private String notes;
    /**
     * Milliseconds since the epoch; FileRepository.addAll sets createdAt only for new entries and
     * updatedAt on every save it makes.
     */
    private long createdAt;
    private long updatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getGroup() {
        return domain;
    }

    public String getPath() {
        return domain;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getName() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getContent() {
        return password;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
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
