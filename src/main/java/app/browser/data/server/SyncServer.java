/*
 * Builds the sync server's endpoints by appending fixed paths to one base URL that always ends in
 * a slash.
 */
package app.browser.data.server;

/**
 * Addresses of one sync server, all under its base URL. The login and download addresses end in
 * "?" because the account page appends its query to them.
 */
public class SyncServer {

    private final String baseUrl;

    public SyncServer(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public String getLoginUrl() {
        return baseUrl + "login?";
    }

    public String getDownloadUrl() {
        return baseUrl + "download?";
    }

    public String getUploadUrl() {
        return baseUrl + "upload";
    }

    public String getHelpUrl() {
        return baseUrl + "help";
    }

    public String getPolicyUrl() {
        return baseUrl + "policy";
    }
}
