/*
 * Stand-in for the PRT engine's listener registry: one listener per channel, which the engine
 * stand-in starts calling once it is registered.
 */
package com.stream.prt;

import com.stream.prt.utils.JniApiImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PrtListenerManager {
    private static final PrtListenerManager INSTANCE = new PrtListenerManager();
    private final Map<Integer, JniPrtListener> listeners = new ConcurrentHashMap<>();

    public interface PrtManagerCallBack {
        int getRequestId();

        int getChannelId();
    }

    public static PrtListenerManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(int channelId, PrtManagerCallBack callBack, JniPrtListener listener) {
        listeners.put(channelId, listener);
        JniApiImpl.getInstance().onListenerRegistered(channelId);
    }

    public void unRegisterListener(int channelId, int requestId) {
        listeners.remove(channelId);
    }

    public JniPrtListener getListener(int channelId) {
        return listeners.get(channelId);
    }
}
