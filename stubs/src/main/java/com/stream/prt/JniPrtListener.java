/*
 * Stand-in for the PRT engine's callback interface.
 */
package com.stream.prt;

import java.util.Map;

public interface JniPrtListener {
    int onDataAvail(int channelId, int code, byte[] data);

    int onDataAvail(int channelId, int code, byte[] data, int offset, int size);

    int onDataAvail(int channelId, int code, byte[] data, int offset, int size, long extra);

    int onDataAvail(int channelId, int code, int trackIndex, byte[] data, long pts, int flags);

    int onCheckRecvDataBuffer(int channelId, int protocolId, int streamId, long size);

    int onMetric(int channelId, PrtMetric metrics);

    int onMetric(int channelId, Map<String, String> metric);

    void onVersion(String version);

    void onNatReq(int channelId, String natReq, int natSize);

    int getPlayerCacheTime(int channelId);

    int onState(int channelId, Map<String, String> state);

    void onEvent(int channelId, int eventId, String param, String descOrUrl);
}
