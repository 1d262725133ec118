/*
 * Stand-in for the PRT engine's external decrypt interface: the engine hands encrypted blocks to
 * it and reads the decrypted data back.
 */
package com.stream.prt;

import java.nio.ByteBuffer;

public interface ExternalDecrypt {
    int sendEncryptedData(int id, int peerId, int flags, long presentationTimeUs, ByteBuffer input, long size, int evMs);

    int receiveDecryptedData(int id, int peerId, int flagType, long address, ByteBuffer output, long presentationTimeUs, int blockMs);
}
