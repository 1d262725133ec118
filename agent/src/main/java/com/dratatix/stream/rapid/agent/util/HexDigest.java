/*
 * Hashes a string's bytes in the platform default charset with SHA-1 and returns the 40 lowercase
 * hex characters. It returns null when the SHA-1 algorithm is unavailable.
 */
package com.dratatix.stream.rapid.agent.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexDigest {
    public static final char[] HEX_DIGITS =
            {
                    '0', '1', '2',
                    '3', '4', '5',
                    '6', '7', '8',
                    '9', 'a', 'b',
                    'c', 'd', 'e',
                    'f'
            };

    public static String sha1Hex(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(string.getBytes());
            byte[] result = digest.digest();
            StringBuilder sb = new StringBuilder(result.length * 2);
            for (byte value : result) {
                // The high nibble is written first. The mask undoes sign extension: byte -1
                // shifted right by 4 stays -1, and masking it gives 15, which maps to 'f'.
                sb.append(HEX_DIGITS[(value >> 4) & 0x0f]);
                sb.append(HEX_DIGITS[value & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
