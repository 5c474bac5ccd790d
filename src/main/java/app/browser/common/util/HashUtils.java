/*
 * Turns text into the lower-case hex SHA-256 of its UTF-8 bytes, always 64 characters long.
 */
package app.browser.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The password form the sync server knows: the SHA-256 of the text, in hex. */
public final class HashUtils {

    private HashUtils() {
    }

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking gives each byte as 0–255, so byte -1 prints "ff" and byte 5 prints "05".
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256; the checked exception becomes an unchecked
            // one.
            throw new IllegalStateException(e);
        }
    }
}
