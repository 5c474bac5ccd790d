/*
 * Parses "Name: value" lines into an insertion-ordered header map; the Companion holds the static
 * setter and its default-argument variant.
 */
package app.url;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the headers of a request; a later header replaces one of the same name. */
public final class RequestBuilder {

    /**
     * Putting a name again replaces its value but keeps its first position. Names are compared
     * exactly, so "Accept" and "accept" are separate entries.
     */
    public final Map<String, String> headers = new LinkedHashMap<>();

    public static final class Companion {

        /** Sets the "Name: value" line headerValue on builder. */
        public static void set(RequestBuilder builder, Object headerValue, RequestCapabilities capabilities) {
            String line = String.valueOf(headerValue);
            int colon = line.indexOf(':');
            // A line with no colon, or one starting with a colon, is dropped. Name and value are
            // trimmed, so " X : 1 " stores X → 1.
            if (colon > 0) {
                builder.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }

        /** The Kotlin default-argument form: bit 2 of defaults leaves capabilities unset. */
        public static void set$default(RequestBuilder builder, Object headerValue,
                                       RequestCapabilities capabilities, int defaults, Object unused) {
            set(builder, headerValue, (defaults & 2) != 0 ? null : capabilities);
        }
    }
}
