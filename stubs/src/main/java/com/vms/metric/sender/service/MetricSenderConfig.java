/*
 * Stand-in for the metric sender's settings.
 */
package com.vms.metric.sender.service;

public class MetricSenderConfig {
    private String appId;
    private String appKey;
    private String[] serverUrl = new String[0];
    private int bufferQueueSize = 10000;
    private int postBatchSize = 100;
    private int postBatchInterval = 60000;
    private boolean debug;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String[] getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String[] serverUrl) {
        this.serverUrl = serverUrl;
    }

    public int getBufferQueueSize() {
        return bufferQueueSize;
    }

    public int getPostBatchSize() {
        return postBatchSize;
    }

    public void setPostBatchSize(int postBatchSize) {
        this.postBatchSize = postBatchSize;
    }

    public int getPostBatchInterval() {
        return postBatchInterval;
    }

    public void setPostBatchInterval(int postBatchInterval) {
        this.postBatchInterval = postBatchInterval;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
