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

    public static int sendEncryptedData(int id, int peerId, int flags, long presentationTimeUs, ByteBuffer input, int size, int evMs) {
        return externalDecrypt.sendEncryptedData(id, peerId, flags, presentationTimeUs, input, size, evMs);
    }

    public static int receiveDecryptedData(int id, int peerId, int flagType, ByteBuffer output, long presentationTimeUs, int blockMs) {
        return externalDecrypt.receiveDecryptedData(id, peerId, flagType, 0, output, presentationTimeUs, blockMs);
    }
}
