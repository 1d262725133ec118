/*
 * Singleton bridge that registers itself with ExternalDecryptHelper when the class is initialized
 * and forwards both decrypt callbacks to the static delegate, which the host app supplies. With no
 * delegate set, each call throws a RuntimeException instead of returning a code.
 */
package com.dratatix.stream.rapid.agent.prt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratatix.stream.rapid.agent.RapidAgentExternalDecrypt;
import com.stream.prt.ExternalDecrypt;
import com.stream.prt.ExternalDecryptHelper;

import java.nio.ByteBuffer;

public class ExternalDecryptDelegate implements ExternalDecrypt {

    /**
     * Registration happens in the static block, so INSTANCE takes effect only once this class has
     * been loaded.
     */
    public static final ExternalDecryptDelegate INSTANCE = new ExternalDecryptDelegate();

    public static RapidAgentExternalDecrypt delegate;

    static {
        ExternalDecryptHelper.setExternalDecrypt(INSTANCE);
    }


    @Override
    public int sendEncryptedData(int streamId, int flags, int key, long address, @Nullable ByteBuffer input, long timeoutUs, int outputSize) {
        if (delegate != null) {
            return delegate.sendEncryptedData(streamId, flags, key, address, input, timeoutUs, outputSize);
        }
        throw new RuntimeException("There is not an invalid external decrypt");
    }

    @Override
    public int receiveDecryptedData(int streamId, int flags, int token, long address, @NonNull ByteBuffer output, long offset, int length) {
        if (delegate != null) {
            // The native address is not forwarded; the delegate works on the output buffer, offset
            // and length alone.
            return delegate.receiveDecryptedData(streamId, flags, token, output, offset, length);
        }
        throw new RuntimeException("There is not an invalid external decrypt");
    }
}
