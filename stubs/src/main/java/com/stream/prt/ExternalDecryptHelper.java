/*
 * Stand-in for the PRT engine's hook to the app's decrypter: the engine passes blocks through it
 * to the registered ExternalDecrypt.
 */
package com.stream.prt;

import java.nio.ByteBuffer;

public final class ExternalDecryptHelper {
    private static volatile ExternalDecrypt externalDecrypt;

    private ExternalDecryptHelper() {
    }

    public static void setExternalDecrypt(ExternalDecrypt decrypt) {
        externalDecrypt = decrypt;
    }

    public static int sendEncryptedData(int streamId, int flags, int key, ByteBuffer input, int outputSize) {
        return externalDecrypt.sendEncryptedData(streamId, flags, key, 0, input, 0, outputSize);
    }

    public static int receiveDecryptedData(int streamId, int flags, int token, ByteBuffer output, int length) {
        return externalDecrypt.receiveDecryptedData(streamId, flags, token, 0, output, 0, length);
    }
}
