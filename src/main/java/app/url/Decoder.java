/*
 * Decodes %XX escapes by collecting consecutive escaped bytes. Each run is turned into text as
 * UTF-8 once an unescaped character or the end is reached, so a character split over several
 * escapes decodes as one. Example: "a%C3%A9b" gives "aéb".
 */
package app.url;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-decoding of URL parts as UTF-8. A '+' stays a '+', and a '%' that is not followed by two
 * hex digits is kept as it is.
 */
public final class Decoder {

    public static final Decoder instance = new Decoder();

    public String decode(String text) {
        // With no '%' there is nothing to decode, so the same string, or null, is returned.
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        int length = text.length();
        while (i < length) {
            char ch = text.charAt(i);
            // Both digit positions must lie inside the text. "%4" at the end, or "%zz", is copied
            // as plain characters.
            if (ch == '%' && i + 2 < length
                    && Character.digit(text.charAt(i + 1), 16) >= 0
                    && Character.digit(text.charAt(i + 2), 16) >= 0) {
                bytes.write(Character.digit(text.charAt(i + 1), 16) * 16
                        + Character.digit(text.charAt(i + 2), 16));
                i += 3;
                continue;
            }
            if (bytes.size() > 0) {
                // Byte runs that are not valid UTF-8 become replacement characters instead of
                // failing.
                out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
            }
            out.append(ch);
            i++;
        }
        if (bytes.size() > 0) {
            out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }
}
