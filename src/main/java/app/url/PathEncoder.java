/*
 * Converts a host name to its ASCII form with IDN, allowing unassigned code points. A null host
 * passes through as null.
 */
package app.url;

import java.net.IDN;

/** Turns a host with non-ASCII labels into its ASCII (punycode) form. */
public final class PathEncoder {

    public static final PathEncoder instance = new PathEncoder();

    public String encode(String host) {
        if (host == null) {
            return null;
        }
        try {
            return IDN.toASCII(host, IDN.ALLOW_UNASSIGNED);
        } catch (IllegalArgumentException e) {
            // Not a host IDN can convert: keep it as typed.
            return host;
        }
    }
}
