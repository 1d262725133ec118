/*
 * Mutable holder for a stream's path, DRM settings and adaptive-bitrate flag. Every field is
 * public, so it can be read or changed directly or through the getters and setters. Only the
 * offline key-set-id setter copies its input, and toString prints just the path, DRM type and ABR
 * flag.
 */
package com.dratatix.stream.rapid.agent;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * 数据源信息,对应agent的资源地址
 */
public class RapidAgentSource {

    /**
     * drmType starts as DRM_TYPE_NULL. RapidAgentSDK.startupEngine checks for DRM_TYPE_AES and
     * turns microblock off when it is set.
     */
    public static final int DRM_TYPE_NULL = 0;
    public static final int DRM_TYPE_WIDEVINE = 1;
    public static final int DRM_TYPE_AES = 4;

    /**
     * 资源地址
     */
    public String path;
    /**
     * 版权保护类型，支持两类，aes,widevine
     */
    public int drmType = DRM_TYPE_NULL;
    /**
     * 视频资源的license地址
     */
    public String drmLicenseUrl;
    /**
     * 视频资源的license header信息
     */
    public Map<String, String> drmHeaders;
    /**
     * drm方式
     */
    public String drmMethod;
    /**
     * 离线资源的密钥信息
     */
    public byte[] drmOfflineLicenseKeySetId;
    /**
     * 离线资源的初始化信息
     */
    public String drmOfflineLicenseInitInfo;
    /**
     * 是否开启自适应码率
     */
    public boolean isAdaptiveBitrate;

    /**
     * Only path is set; the DRM fields stay null and the ABR flag stays false until set.
     */
    public RapidAgentSource(@NonNull String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public int getDrmType() {
        return drmType;
    }

    public void setDrmType(int drmType) {
        this.drmType = drmType;
    }

    public String getDrmLicenseUrl() {
        return drmLicenseUrl;
    }

    public void setDrmLicenseUrl(String drmLicenseUrl) {
        this.drmLicenseUrl = drmLicenseUrl;
    }

    public Map<String, String> getDrmHeaders() {
        return drmHeaders;
    }

    public void setDrmHeaders(Map<String, String> drmHeaders) {
        this.drmHeaders = drmHeaders;
    }

    public String getDrmMethod() {
        return drmMethod;
    }

    public void setDrmMethod(String drmMethod) {
        this.drmMethod = drmMethod;
    }

    public void setDrmOfflineLicenseKeySetId(byte[] drmOfflineLicenseKeySetId) {
        // The clone means later changes to the caller's array do not reach this object, and null
        // clears the field. Assigning the public field directly skips the copy.
        if (drmOfflineLicenseKeySetId != null) {
            this.drmOfflineLicenseKeySetId = drmOfflineLicenseKeySetId.clone();
        } else {
            this.drmOfflineLicenseKeySetId = null;
        }
    }

    /**
     * Returns the stored array itself, so changes made by the caller change this object's data.
     */
    public byte[] getDrmOfflineLicenseKeySetId() {
        return drmOfflineLicenseKeySetId;
    }

    public void setDrmOfflineLicenseInitInfo(String drmOfflineLicenseInitInfo) {
        this.drmOfflineLicenseInitInfo = drmOfflineLicenseInitInfo;
    }

    public String getDrmOfflineLicenseInitInfo() {
        return drmOfflineLicenseInitInfo;
    }

    public void setAdaptiveBitrate(boolean adaptiveBitrate) {
        isAdaptiveBitrate = adaptiveBitrate;
    }

    public boolean isAdaptiveBitrate() {
        return isAdaptiveBitrate;
    }

    @NonNull
    @Override
    public String toString() {
        // The license URL, headers, method and offline key data are left out of the string.
        return "RapidAgentSource{" +
                "path='" + path + '\'' +
                ", drmType='" + drmType + '\'' +
                ", abr='" + isAdaptiveBitrate + '\'' +
                '}';
    }
}
