/*
 * Stand-in for the RDNS engine's settings. The SdkBuilder writes into the params it wraps.
 */
package com.network.rdns;

import com.pct.core.api.PctApi;

public class RdnsParams {
    public String vnoId;
    public String workPath;
    public PctApi.IMetricCallBack metricCallBack;

    public static class SdkBuilder {
        private final RdnsParams params;

        public SdkBuilder(RdnsParams params) {
            this.params = params;
        }

        public SdkBuilder vnoId(String vnoId) {
            params.vnoId = vnoId;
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
    }
}
