/*
 * Stand-in for the PRT engine's external decrypt interface: the engine hands encrypted blocks to
 * it and reads the decrypted data back.
 */
package com.stream.prt;

import java.nio.ByteBuffer;

public interface ExternalDecrypt {
    int sendEncryptedData(int streamId, int flags, int key, long address, ByteBuffer input, long timeoutUs, int outputSize);

    int receiveDecryptedData(int streamId, int flags, int token, long address, ByteBuffer output, long offset, int length);
}
