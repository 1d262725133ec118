/*
 * Stand-in for the metric sender's Base64 helper, over the JDK's.
 */
package com.vms.metric.sender.util;

import java.util.Base64;

public final class Base64Util {
    private Base64Util() {
    }

    public static Base64.Encoder getEncoder() {
        return Base64.getEncoder();
    }

    public static Base64.Decoder getDecoder() {
        return Base64.getDecoder();
    }
}
