/*
 * Describes a live stream by id, with a display name that falls back to the id and an optional
 * route id. A copy rebuilds the id and name through the constructor and hands the remaining fields
 * to the inherited copy step.
 */
package com.dratatix.stream.rapid.agent;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 直播流
 */
public final class RapidAgentLiveUri extends RapidAgentUri {

    /**
     * @param streamId 直播流Id
     */
    public RapidAgentLiveUri(@NonNull String streamId) {
        this(streamId, null);
    }

    /**
     * @param streamId 直播流Id
     * @param streamName 直播流名
     */
    public RapidAgentLiveUri(@NonNull String streamId, @Nullable String streamName) {
        this(streamId, streamName, null);
    }

    /**
     * @param streamId 直播流Id
     * @param streamName 直播流名
     * @param routeId 线路id
     */
    public RapidAgentLiveUri(@NonNull String streamId, @Nullable String streamName, @Nullable String routeId) {
        super(streamId);
        // TextUtils.isEmpty is true for both null and "", so either one makes the id double as the
        // name; for example, id "abc" with name "" gives the name "abc".
        if (!TextUtils.isEmpty(streamName)) {
            this.streamName = streamName;
        } else {
            this.streamName = streamId;
        }
        setRouteId(routeId);
    }

    @Override
    public RapidAgentUri copySelf() {
        // The two-argument constructor passes a null route id, so any field beyond the id and name
        // is left to the inherited copySelf(RapidAgentUri) overload.
        RapidAgentLiveUri liveStreamUri = new RapidAgentLiveUri(this.streamId, this.streamName);
        copySelf(liveStreamUri);
        return liveStreamUri;
    }

    @NonNull
    @Override
    public String toString() {
        return "RapidAgentLiveUri{" +
                "streamId='" + streamId + '\'' +
                ", streamName='" + streamName + '\'' +
                ", drmType='" + drmType + '\'' +
                ", abr='" + isAdaptiveBitrate + '\'' +
                ", mb='" + isMicroBlock + '\'' +
                ", mbLevel='" + microBlockLevel + '\'' +
                ", routeId='" + routeId + '\'' +
                ", customInfo='" + customInfo + '\'' +
                '}';
    }

}
