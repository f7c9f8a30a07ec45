/*
 * Static helpers that build byte arrays and take a passcode out of a KeyStore protection
 * parameter.
 */
package be.valvivik.securestorage.util;

import java.security.KeyStore;

/**
 * Contains static byte and passcode helper methods.
 */
public class Utils {

    /**
     * @return the two bytes of the short, most significant byte first.
     */
    public static byte[] shortToByteArray(short value) {
        // Example: 0x1234 gives {0x12, 0x34}; -1 gives {0xFF, 0xFF}, as the arithmetic shift keeps
        // the sign bits.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * @return a new array holding the bytes of a followed by the bytes of b.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * @return the password of the protection, which must be a {@link KeyStore.PasswordProtection}.
     */
    public static CharSequence protectionParamToPasscode(KeyStore.ProtectionParameter protection) {
        // Any other ProtectionParameter type fails the cast with ClassCastException; the password
        // chars are copied into a new String.
        return new String(((KeyStore.PasswordProtection) protection).getPassword());
    }
}
