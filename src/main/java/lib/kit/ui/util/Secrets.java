/*
 * Derives a hex key from a user password with PBKDF2 using HMAC-SHA1, with the purpose text as the
 * salt. The output therefore depends only on those two inputs, not on the device.
 */
package lib.kit.ui.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Turns a password the user types into a key: the same password and purpose give the same key on
 * every device, so a backup made on one restores on another.
 */
public final class Secrets {

    private Secrets() {
    }

    /**
     * The key (hex) for the password, derived with the purpose as salt; null for an empty
     * password, which means no encryption.
     */
    public static String deriveKey(String password, String purpose) {
        if (password == null || password.isEmpty()) {
            return null;
        }
        try {
            // Uses 10000 iterations and a 256-bit length, so the key is 32 bytes; the same
            // password gives different keys for different purposes.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(password.toCharArray(), purpose.getBytes(StandardCharsets.UTF_8),
                            10000, 256)).getEncoded();
            StringBuilder hex = new StringBuilder();
            for (byte b : key) {
                // Two lowercase hex digits per byte, so the result always has 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Thrown only when the platform lacks the algorithm or rejects the spec; it is wrapped
            // as unchecked so callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }
}
