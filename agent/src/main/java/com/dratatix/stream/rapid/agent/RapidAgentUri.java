package com.dratatix.stream.rapid.agent;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dratatix.stream.rapid.agent.config.AgentConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class defines the uri of a stream source which rapid agent can understand.
 * It describes the various aspects of a stream source, such as protocol, format,
 * cdn route info and so on.
 */

public abstract class RapidAgentUri {
    public static final int PROTOCOL_UNKNOWN = 0;
    public static final int PROTOCOL_RPD = 1;
    public static final int PROTOCOL_MPT = 2;
    public static final int PROTOCOL_MPQ = 3;
    public static final int PROTOCOL_DRM = 4;
    public static final int DRM_TYPE_NULL = 0;
    public static final int DRM_TYPE_WIDEVINE = 1;
    public static final int DRM_TYPE_AES = 4;
    public static final int MICRO_BLOCK_ULTRA_LOW = 1;
    public static final int MICRO_BLOCK_LOW = 2;
    public static final int MICRO_BLOCK_NORMAL = 3;
    public static final int MICRO_BLOCK_GOP3 = 4;

    /**
     * Fields are public, so writing them directly skips the setter rules: the empty check on the
     * stream name, the clone of the key set id, and the "mb" config gate on micro blocks.
     */
    public String streamId;
    public String streamName;
    public String streamToken;
    public Map<String,Object> frontInfo;
    /**
     * Stays PROTOCOL_UNKNOWN until setProtocol, a factory or a subclass changes it.
     */
    public int protocol = PROTOCOL_UNKNOWN;
    public int drmType = DRM_TYPE_NULL;
    public String drmLicenseUrl;
    public Map<String,String> drmHeaders;
    public String drmMethod;
    public byte[] drmOfflineLicenseKeySetId;
    public String drmOfflineLicenseInitInfo;
    public String vnoKey;
    public boolean isAdaptiveBitrate;
    public boolean isMicroBlock;
    public int microBlockLevel;
    public String routeId;
    /**
     * -1 means no format has been set; copies carry the value unchanged.
     */
    public int format = -1;
    public boolean needExternalDecrypt;
    /**
     * Final and insertion ordered. setCustomInfo only adds entries to it, so the setters never
     * remove a key.
     */
    public final Map<String,Object> customInfo = new LinkedHashMap<>();

    public RapidAgentUri(String streamId) {
        this.streamId = streamId;
    }

    /**
     * Create a copy of the object itself.
     *
     * @return copy of the object
     */
    public abstract RapidAgentUri copySelf();

    /**
     * Fills an existing instance from this one. frontInfo and drmHeaders end up as the same map
     * objects in both instances. The key set id array is cloned. customInfo entries are merged
     * into the target's own map.
     */
    public void copySelf(RapidAgentUri rapidAgentUriCopy) {
        rapidAgentUriCopy.setStreamId(streamId);
        rapidAgentUriCopy.setStreamName(streamName);
        rapidAgentUriCopy.setStreamToken(streamToken);
        // A subclass setFrontInfo may change the protocol, so setProtocol must run after it for
        // the copy to end with this object's protocol.
        rapidAgentUriCopy.setFrontInfo(frontInfo);
        rapidAgentUriCopy.setProtocol(protocol);
        rapidAgentUriCopy.setDrmType(drmType);
        rapidAgentUriCopy.setDrmLicenseUrl(drmLicenseUrl);
        rapidAgentUriCopy.setDrmHeaders(drmHeaders);
        rapidAgentUriCopy.setDrmMethod(drmMethod);
        rapidAgentUriCopy.setDrmOfflineLicenseKeySetId(drmOfflineLicenseKeySetId);
        rapidAgentUriCopy.setDrmOfflineLicenseInitInfo(drmOfflineLicenseInitInfo);
        rapidAgentUriCopy.setVnoKey(vnoKey);
        rapidAgentUriCopy.setAdaptiveBitrate(isAdaptiveBitrate);
        // When the "mb" config value disables micro blocks, the target keeps its current values,
        // which are false and 0 for a fresh copy.
        rapidAgentUriCopy.setMicroBlock(isMicroBlock, microBlockLevel);
        rapidAgentUriCopy.setRouteId(routeId);
        rapidAgentUriCopy.setFormat(format);
        rapidAgentUriCopy.setNeedExternalDecrypt(needExternalDecrypt);
        // Merges into the target's map, so entries the target already had stay unless a key here
        // overwrites them.
        rapidAgentUriCopy.setCustomInfo(customInfo);
    }

    /**
     * Get Stream ID
     *
     * @return stream id
     */

    public String getStreamId() {
        return streamId;
    }

    /**
     * set stream id
     *
     * @param streamId stream id
     */

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    /**
     * get stream name.
     *
     * @return stream name
     */

    public String getStreamName() {
        return streamName;
    }

    /**
     * set stream name.
     *
     * @param streamName stream name, ignored if empty.
     */

    public void setStreamName(String streamName) {
        // Null or empty input leaves the previous name in place, so a name cannot be cleared
        // through this setter.
        if (!TextUtils.isEmpty(streamName)) {
            this.streamName = streamName;
        }
    }

    /**
     * get stream token.
     *
     * @return stream token
     */
    public String getStreamToken() {
        return streamToken;
    }

    /**
     * set stream token.
     *
     * @param streamToken a token
     */
    public void setStreamToken(String streamToken) {
        this.streamToken = streamToken;
    }

    /**
     * set the front info
     *
     * @param frontInfo the front info
     */
    public void setFrontInfo(Map<String, Object> frontInfo) {
        this.frontInfo = frontInfo;
    }

    /**
     * get the front info
     *
     * @return the front info
     */
    public Map<String, Object> getFrontInfo() {
        return frontInfo;
    }

    /**
     * Get protocol type
     *
     * @return Protocol type, will be : {@link #PROTOCOL_MPT}, {@link #PROTOCOL_RPD},
     * {@link #PROTOCOL_MPQ}, {@link #PROTOCOL_UNKNOWN}
     */
    public int getProtocol() {
        return protocol;
    }

    /**
     * Set protocol type
     *
     * @param protocol Protocol type, possible values : {@link #PROTOCOL_MPT}, {@link #PROTOCOL_RPD},
     *                 {@link #PROTOCOL_MPQ}, {@link #PROTOCOL_UNKNOWN}
     */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    /**
     * Get the type of DRM
     *
     * @return the type of DRM
     */
    public int getDrmType() {
        return drmType;
    }

    /**
     * Set the type of DRM
     *
     * @param drmType the type of DRM, available values:
     *                {@link #DRM_TYPE_NULL}, {@link #DRM_TYPE_WIDEVINE}, {@link #DRM_TYPE_AES}
     */
    public void setDrmType(int drmType) {
        this.drmType = drmType;
    }

    /**
     * Get the base url of DRM license server
     *
     * @return the url of DRM license server
     */
    public String getDrmLicenseUrl() {
        return drmLicenseUrl;
    }

    /**
     * Set the url of DRM license server
     *
     * @param drmLicenseUrl the url of DRM license server
     */
    public void setDrmLicenseUrl(String drmLicenseUrl) {
        this.drmLicenseUrl = drmLicenseUrl;
    }

    /**
     * get the headers of DRM license server
     *
     * @return headers
     */
    public Map<String, String> getDrmHeaders() {
        return drmHeaders;
    }

    /**
     * set the headers of DRM license server
     *
     * @param drmHeaders headers
     */
    public void setDrmHeaders(Map<String, String> drmHeaders) {
        this.drmHeaders = drmHeaders;
    }

    /**
     * get HTTP method of license server
     *
     * @return HTTP method, GET, POST
     */
    public String getDrmMethod() {
        return drmMethod;
    }

    /**
     * set HTTP method of license server
     *
     * @param drmMethod HTTP method
     */
    public void setDrmMethod(String drmMethod) {
        this.drmMethod = drmMethod;
    }

    /**
     * set keySetId of offline license, the array is copied
     *
     * @param drmOfflineLicenseKeySetId the keySetId of offline license
     */
    public void setDrmOfflineLicenseKeySetId(byte[] drmOfflineLicenseKeySetId) {
        // Cloning keeps later writes to the caller's array from reaching this object; null clears
        // the stored id.
        if (drmOfflineLicenseKeySetId != null) {
            this.drmOfflineLicenseKeySetId = drmOfflineLicenseKeySetId.clone();
        } else {
            this.drmOfflineLicenseKeySetId = null;
        }
    }

    /**
     * get keySetId of offline license
     *
     * @return the keySetId of offline license
     */
    public byte[] getDrmOfflineLicenseKeySetId() {
        return drmOfflineLicenseKeySetId;
    }

    /**
     * set init info of offline license
     * @param drmLicensePersistMsg the init info of offline license
     */
    public void setDrmOfflineLicenseInitInfo(String drmLicensePersistMsg) {
        this.drmOfflineLicenseInitInfo = drmLicensePersistMsg;
    }

    /**
     * get init info of offline license
     * @return init info of offline license
     */
    public String getDrmOfflineLicenseInitInfo() {
        return drmOfflineLicenseInitInfo;
    }

    /**
     * get the VNO key.
     *
     * @return the VNO key.
     */
    public String getVnoKey() {
        return vnoKey;
    }

    /**
     * set the VNO key.
     *
     * @param vnoKey VNO key.
     */
    public void setVnoKey(String vnoKey) {
        this.vnoKey = vnoKey;
    }

    /**
     * to define whether the source stream is adaptive bitrate or not.
     *
     * @param isAdaptiveBitrate the stream is adaptive bitrate or not.
     */
    public void setAdaptiveBitrate(boolean isAdaptiveBitrate) {
        this.isAdaptiveBitrate = isAdaptiveBitrate;
    }

    /**
     * get if the source stream is adaptive bitrate stream.
     *
     * @return if the source stream is adaptive bitrate stream.
     */
    public boolean isAdaptiveBitrate() {
        return isAdaptiveBitrate;
    }

    /**
     * to define whether the source stream is based on micro block or not.
     * Ignored when the "mb" config value disables the feature.
     *
     * @param isMicroBlock  the stream is based on micro block or not.
     * @param microBlockLevel micro block level
     */
    public void setMicroBlock(boolean isMicroBlock, int microBlockLevel) {
        Map<String, ?> configValues = AgentConfig.configValues;
        // A missing "mb" key leaves the feature enabled. Any configured value other than 1 turns
        // it off, and the call then changes nothing.
        int mbEnable = 1;
        if (configValues.containsKey("mb")) {
            mbEnable = (int) ConfigParser.toLong(
                    configValues.get("mb"), 1);
        }
        if (mbEnable != 1) {
            Log.w("RapidAgentUri", "mb feature is disable");
            return;
        }

        if (isMicroBlock && microBlockLevel <= 0) {
            throw new IllegalArgumentException("invalid micro block level");
        }
        this.isMicroBlock = isMicroBlock;
        this.microBlockLevel = microBlockLevel;
    }

    /**
     * get if the source stream is micro block stream.
     *
     * @return if the source stream is micro block stream.
     */
    public boolean isMicroBlock() {
        return isMicroBlock;
    }

    /**
     * get level of micro block stream
     *
     * @return level of micro block stream.
     */
    public int getMicroBlockLevel() {
        return microBlockLevel;
    }

    /**
     * get Route ID.
     *
     * @return Route ID
     */
    public String getRouteId() {
        return routeId;
    }

    /**
     * Set Route ID
     *
     * @param routeId Route ID
     */
    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    /**
     * Get data format of source stream.
     *
     * @return Format of the source stream
     */
    public int getFormat() {
        return format;
    }

    /**
     * Set format of the source stream.
     *
     * @param format Format of the source stream
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * get if the source stream need external decrypt or not.
     *
     * @return if the source stream need external decrypt or not
     */
    public boolean isNeedExternalDecrypt() {
        return needExternalDecrypt;
    }

    /**
     * set if the source stream need external decrypt or not.
     *
     * @param needExternalDecrypt the source stream need external decrypt or not.
     */
    public void setNeedExternalDecrypt(boolean needExternalDecrypt) {
        this.needExternalDecrypt = needExternalDecrypt;
    }

    /**
     * get custom info
     *
     * @return custom info
     */
    public Map<String, Object> getCustomInfo() {
        return customInfo;
    }

    /**
     * add custom optional config to uri object. we can read the config from the uri object.
     *
     * @param customInfo custom configs
     */
    public void setCustomInfo(@NonNull Map<String,Object> customInfo) {
        // putAll on a null map throws NullPointerException, hence the non-null argument.
        this.customInfo.putAll(customInfo);
    }

}
