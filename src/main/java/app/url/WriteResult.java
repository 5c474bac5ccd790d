/*
 * Immutable result of a write, made of a code and an optional message, with one shared success
 * value.
 */
package app.url;

/** Outcome of a write: code 0 is success, any other code comes with a message. */
public final class WriteResult {

    public static final WriteResult instance = new WriteResult(0, null);

    public final int code;
    public final String message;

    public WriteResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public WriteResult ok() {
        // Always returns the shared success result, whatever this object's own code is.
        return instance;
    }
}
