/*
 * Stand-in for the PCT engine's settings. The SdkBuilder writes into the params it wraps.
 */
package com.pct.core.api;

public class PctParams {
    public String vnoId;
    public String logServer;
    public String workPath;
    public PctApi.IMetricCallBack metricCallBack;
    public boolean asyncInitEngine = true;

    public static class SdkBuilder {
        private final PctParams params;

        public SdkBuilder(PctParams params) {
            this.params = params;
        }

        public SdkBuilder vnoId(String vnoId) {
            params.vnoId = vnoId;
            return this;
        }

        public SdkBuilder logServer(String logServer) {
            params.logServer = logServer;
            return this;
        }

        public SdkBuilder workPath(String workPath) {
            params.workPath = workPath;
            return this;
        }

        public SdkBuilder metricCallBack(PctApi.IMetricCallBack metricCallBack) {
            params.metricCallBack = metricCallBack;
            return this;
        }

        public SdkBuilder asyncInitEngine(boolean asyncInitEngine) {
            params.asyncInitEngine = asyncInitEngine;
            return this;
        }

        public PctParams build() {
            return params;
        }
    }
}
