package com.dratatix.stream.rapid.agent;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.config.AgentConfig;

import java.util.Map;

/**
 * This class defines the uri of a vod source which rapid agent can understand.
 */

public final class RapidAgentVodUri extends RapidAgentUri {

    /**
     * Private so that instances come only from the factories or copySelf.
     */
    private RapidAgentVodUri(String streamId) {
        super(streamId);
    }

    /**
     * create vod uri with MPT as default protocol.
     *
     * @param streamId stream id
     * @param routeId  cdn route id
     * @return vod uri
     */
    public static RapidAgentVodUri createMptUri(@NonNull String streamId, @NonNull String routeId) {
        return createUri(streamId, routeId, PROTOCOL_MPT);
    }

    /**
     * create vod uri with RPD as default protocol.
     *
     * @param streamId stream id
     * @param routeId  cdn route id
     * @return vod uri
     */
    public static RapidAgentVodUri createRpdUri(@NonNull String streamId, @NonNull String routeId) {
        return createUri(streamId, routeId, PROTOCOL_RPD);
    }

    private static RapidAgentVodUri createUri(@NonNull String streamId, @NonNull String routeId, int protocol) {
        RapidAgentVodUri vodUri = new RapidAgentVodUri(streamId);
        vodUri.setRouteId(routeId);
        // The route id is also kept in customInfo under "routeId", so it travels with the custom
        // configs and shows up in toString.
        vodUri.customInfo.put("routeId", routeId);
        // the configured cdn vod protocol overrides the requested one
        Map<String, ?> configValues = AgentConfig.configValues;
        String cdnProtocol = null;
        if (configValues.containsKey("CVP")) {
            Object protocolStr = configValues.get("CVP");
            if (protocolStr instanceof String) {
                cdnProtocol = (String)protocolStr;
            }
        }
        // Case-insensitive substring match. "mpt" is tested first, so a value naming both picks
        // MPT, and a value naming neither keeps the requested protocol. A non-String "CVP" value
        // is ignored.
        if (!TextUtils.isEmpty(cdnProtocol)) {
            cdnProtocol = cdnProtocol.toLowerCase();
            Log.w("RapidAgentVodUri", "create vod uri: cdn vod protocol is : " + cdnProtocol);
            if (cdnProtocol.contains("mpt")) {
                protocol = PROTOCOL_MPT;
            } else if (cdnProtocol.contains("rpd")) {
                protocol = PROTOCOL_RPD;
            }
        }
        vodUri.setProtocol(protocol);
        return vodUri;
    }

    /**
     * we can update uri, we only update the protocol when protocol of front info has changed.
     *
     * @param frontInfo the front info
     */
    @Override
    public void setFrontInfo(Map<String, Object> frontInfo) {
        super.setFrontInfo(frontInfo);
        // "pt" must hold a String or the cast throws ClassCastException. Null frontInfo or a
        // missing key leaves protocol as it is. The field is written directly and logged only when
        // it actually changes.
        if (frontInfo != null && frontInfo.containsKey("pt")) {
            String vodProtocol = (String) frontInfo.get("pt");
            if (vodProtocol != null) {
                vodProtocol = vodProtocol.toLowerCase();
                if (vodProtocol.contains("mpt") && protocol != PROTOCOL_MPT) {
                    protocol = PROTOCOL_MPT;
                    Log.w("RapidAgentVodUri", "protocol of front info has changed to mpt");
                } else if (vodProtocol.contains("rpd") && protocol != PROTOCOL_RPD) {
                    protocol = PROTOCOL_RPD;
                    Log.w("RapidAgentVodUri", "protocol of front info has changed to rpd");
                }
            }
        }
    }

    @Override
    public RapidAgentUri copySelf() {
        // copySelf(RapidAgentUri) sets the stream id again and copies every other field.
        RapidAgentVodUri rapidAgentVodUriCopy = new RapidAgentVodUri(streamId);
        copySelf(rapidAgentVodUriCopy);
        return rapidAgentVodUriCopy;
    }

    @NonNull
    @Override
    public String toString() {
        return "RapidAgentVodUri{" +
                "streamId='" + streamId + '\'' +
                ", routeId='" + routeId + '\'' +
                ", drmType='" + drmType + '\'' +
                ", decrypt='" + needExternalDecrypt + '\'' +
                ", customInfo='" + customInfo + '\'' +
                '}';
    }
}
