/*
 * Returns fixed request header lines as whole "Name: value" strings, plus helpers that pass a
 * caller's line through or wrap its value in quotes.
 */
package app.url;

/** Request header lines, each "Name: value". */
public final class HeaderValues {

    public static final HeaderValues INSTANCE = new HeaderValues();

    public String acceptEncoding() {
        return "Accept-Encoding: gzip";
    }

    /** A header line given whole by the caller. */
    public String header(String line) {
        return line;
    }

    public String authorizationScheme() {
        return "WWW-Authenticate: Basic";
    }

    public String cacheControl() {
        return "Cache-Control: no-cache";
    }

    public String contentType() {
        return "Content-Type: application/x-www-form-urlencoded";
    }

    /** The header line with its value in double quotes. */
    public String quotedValue(String line) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            return line;
        }
        // Keeps the text up to and including the first colon, then adds the trimmed rest in quotes
        // with no escaping. Example: "Cache-Control: no-cache" becomes Cache-Control: "no-cache".
        return line.substring(0, colon + 1) + " \"" + line.substring(colon + 1).trim() + "\"";
    }

    public String userAgent() {
        // Uses the JVM's http.agent system property, falling back to a fixed value when it is
        // unset.
        return "User-Agent: " + System.getProperty("http.agent", "Mozilla/5.0");
    }
}
