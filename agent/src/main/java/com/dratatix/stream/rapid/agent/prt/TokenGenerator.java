package com.dratatix.stream.rapid.agent.prt;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.ConfigParser;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Token generator for PRT agent
 * Uses tokenSecretKey to generate tokens
 */
public class TokenGenerator {

    /**
     * Token secret key used for token generation
     */
    public String tokenSecretKey;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static int nextNonNegativeInt() {
        // The bound keeps the result in 0..Integer.MAX_VALUE-1, so it is never negative and the
        // modulo picks below always land in range.
        return Math.abs(RANDOM.nextInt(Integer.MAX_VALUE));
    }

    public static byte[] randomAlphanumeric(int count) {
        // A count of 0 returns an empty array; a negative count throws NegativeArraySizeException.
        byte[] result = new byte[count];
        int index = 0;
        while (index < count) {
            // Pick a digit, an upper-case or a lower-case letter at random
            int codePoint;
            // Two thirds of picks take this branch and split it evenly, so digits, upper-case and
            // lower-case letters each come out about one third of the time.
            if (nextNonNegativeInt() % 3 > 0) {
                if ((nextNonNegativeInt() & 1) > 0) {
                    codePoint = (nextNonNegativeInt() % 10) + '0';
                } else {
                    codePoint = (nextNonNegativeInt() % 26) + 'A';
                }
            } else {
                codePoint = (nextNonNegativeInt() % 26) + 'a';
            }
            result[index] = (byte) codePoint;
            index++;
        }
        return result;
    }

    /**
     * Generate token from parameters
     * @param paramsMap parameters to be used for token generation
     * @return generated token
     */
    public final String generateToken(@NonNull Map<String,Object> paramsMap) {
        // An empty key is rejected the same way as a null one, before any string is built.
        if (TextUtils.isEmpty(tokenSecretKey)) {
            throw new IllegalStateException("tokenSecretKey is null");
        }
        StringBuilder sb  = new StringBuilder();
        boolean isFirst = true;
        // Pairs follow the map's iteration order, so the token depends on the map type. Nothing is
        // URL-encoded, and a null value is written as "null". An empty map gives an empty
        // plaintext.
        for (Map.Entry<String,Object> entry : paramsMap.entrySet()) {
            if (isFirst) {
                sb.append(entry.getKey()).append("=").append(entry.getValue());
                isFirst = false;
            } else {
                sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        return ConfigParser.encryptAes(sb.toString(), PrtEngine.decodeString(tokenSecretKey));
    }
}
